/*
 * An immutable value that MainActivity builds from its fields and the core's connection method
 * reads.
 */
package core;

/** What one connection asks for: the VPN server's host and port. */
public final class ConnectRequest {
    public final String host;
    public final int port;

    public ConnectRequest(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
