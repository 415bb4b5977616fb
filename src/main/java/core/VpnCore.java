/*
 * Runs one tunnel connection at a time. The setters wire in the host and the four listeners, and
 * all of them must be set before a connection runs. A connection opens and protects a socket,
 * establishes the TUN interface once and keeps it across connections, then relays packets on two
 * threads until either side ends. The close methods may run on another thread, so socket and tun
 * are volatile.
 */
package core;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The tunnel core. It relays IP packets between the TUN interface and the VPN server, each packet
 * framed on the server's stream by a 2-byte big-endian length.
 */
public class VpnCore {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * The largest value a 2-byte length can hold, so one buffer fits any frame in either
     * direction.
     */
    private static final int MAX_PACKET = 65535;

    // Set to stop the service's connection loop.
    public volatile boolean \u02cb;
    // Set when closing is asked, so that the relay it ends returns quietly.
    public volatile boolean \u141d;

    private ServiceHost serviceHost;
    private TunnelListener tunnelListener;
    private ConnectionCallbacks callbacks;
    private ConnectionEvents events;
    private TrafficListener trafficListener;
    /**
     * Kept so that a close from another thread can abort a pending connect or the relay's blocking
     * reads.
     */
    private volatile Socket socket;
    /**
     * Survives across connections; null means the next connection must establish the interface.
     */
    private volatile ParcelFileDescriptor tun;

    public void \u02ce(ServiceHost host) {
        serviceHost = host;
    }

    public void \u02cf(TunnelListener listener) {
        tunnelListener = listener;
    }

    public void \u02cf(ConnectionCallbacks listener) {
        callbacks = listener;
    }

    public void \u02cf(ConnectionEvents listener) {
        events = listener;
    }

    public void \u02cf(TrafficListener listener) {
        trafficListener = listener;
    }

    /** Runs one connection to the request's server and returns when it ends. */
    public void \u02cb(ConnectRequest request) throws IOException, InterruptedException {
        Socket server = new Socket();
        socket = server;
        // Protecting before connecting routes the server socket around the VPN; once a TUN
        // interface exists from an earlier connection, an unprotected socket would send its own
        // traffic into the tunnel.
        tunnelListener.protect(server);
        server.connect(new InetSocketAddress(request.host, request.port), CONNECT_TIMEOUT_MS);
        if (tun == null) {
            VpnService.Builder builder = serviceHost.createBuilder();
            builder.addAddress(InetAddress.getByName("10.0.0.2"), 32);
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            tun = builder.establish();
            // establish returns null when the app lacks VPN consent, for example after a revoke.
            if (tun == null) {
                throw new IOException("The VPN interface was not established");
            }
        }
        events.onConnected();
        try {
            relay(server, tun);
        } catch (IOException e) {
            // An error caused by a requested close ends the connection quietly; any other error
            // reaches the caller.
            if (!\u141d) {
                throw e;
            }
        }
    }

    private void relay(Socket server, ParcelFileDescriptor tunnel) throws IOException, InterruptedException {
        DataInputStream fromServer = new DataInputStream(server.getInputStream());
        DataOutputStream toServer = new DataOutputStream(server.getOutputStream());
        FileInputStream fromTun = new FileInputStream(tunnel.getFileDescriptor());
        FileOutputStream toTun = new FileOutputStream(tunnel.getFileDescriptor());
        // A one-slot array lets the downlink thread hand its error back, because a lambda cannot
        // assign a local.
        IOException[] downlinkError = new IOException[1];
        Thread downlink = new Thread(() -> {
            byte[] packet = new byte[MAX_PACKET];
            try {
                while (true) {
                    int length = fromServer.readUnsignedShort();
                    fromServer.readFully(packet, 0, length);
                    toTun.write(packet, 0, length);
                    trafficListener.addBytesReceived(length);
                }
            } catch (IOException e) {
                downlinkError[0] = e;
            }
        });
        downlink.setDaemon(true);
        downlink.start();
        byte[] packet = new byte[MAX_PACKET];
        try {
            while (downlink.isAlive() && !\u141d) {
                int length = fromTun.read(packet);
                // The TUN interface is non-blocking: nothing read means no packet yet.
                if (length <= 0) {
                    Thread.sleep(10);
                    continue;
                }
                // Framing example: a 32-byte packet goes out as 00 20 followed by its 32 bytes,
                // and the traffic count grows by 32, not 34.
                toServer.writeShort(length);
                toServer.write(packet, 0, length);
                toServer.flush();
                trafficListener.addBytesSent(length);
            }
        } finally {
            // Closing the socket unblocks the downlink's read so that join returns; when the
            // uplink stopped for a close, that read fails with a socket error, which the
            // connection method then swallows.
            server.close();
            downlink.join();
        }
        // join has finished, so the thread's error is visible here. End of stream means the server
        // closed cleanly, which is reported and returns normally.
        if (downlinkError[0] instanceof EOFException) {
            callbacks.reportMessage("Server closed the connection");
        } else if (downlinkError[0] != null) {
            throw downlinkError[0];
        }
    }

    /** Closes the server socket. */
    public void \u02ca() throws IOException {
        Socket server = socket;
        if (server != null) {
            server.close();
        }
    }

    /** Closes the TUN interface, so that the next connection establishes it anew. */
    public void \u0971() throws IOException {
        ParcelFileDescriptor tunnel = tun;
        // Cleared before closing, so even if close throws, the next connection establishes a fresh
        // interface.
        tun = null;
        if (tunnel != null) {
            tunnel.close();
        }
    }

    /** Closes the server socket and the TUN interface. */
    public void \u02ce() throws IOException {
        \u02ca();
        \u0971();
    }
}
