/*
 * VpnCore sends it text messages, such as a server closing the connection.
 */
package core;

public interface ConnectionCallbacks {
    void reportMessage(String message);
}
