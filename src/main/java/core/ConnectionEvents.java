/*
 * VpnCore calls onConnected once its socket is connected and the TUN interface is ready.
 */
package core;

public interface ConnectionEvents {
    void onConnected();
}
