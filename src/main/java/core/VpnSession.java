/*
 * Declares shutdown, which MainActivity implements by unbinding and stopping the service.
 */
package core;

public interface VpnSession {
    void shutdown();
}
