/*
 * VpnCore reports each relayed packet's length here, sent or received.
 */
package core;

public interface TrafficListener {
    void addBytesSent(long bytes);

    void addBytesReceived(long bytes);
}
