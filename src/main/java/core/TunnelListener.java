/*
 * VpnCore passes its server socket to protect before connecting it.
 */
package core;

import java.net.Socket;

public interface TunnelListener {
    boolean protect(Socket socket);
}
