/*
 * Serves each client on its own daemon thread until any read or write error, which ends that
 * client quietly; close stops accepting but leaves running clients open. The reply swaps the two
 * addresses and recomputes only the ICMP checksum, because swapping two aligned 4-byte fields
 * leaves the IP header checksum valid.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the VPN server, which can't be had here. It listens on 127.0.0.1, reads frames of a
 * 2-byte big-endian length and an IPv4 packet, answers each ICMP echo request with its echo reply
 * and drops every other packet. Run alone as {@code java stubs/TunnelServer.java PORT} (0 takes a
 * free port, which it prints).
 */
public class TunnelServer {
    private final ServerSocket serverSocket;

    public TunnelServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(new TunnelServer(Integer.parseInt(args[0])).getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                Thread serving = new Thread(() -> serve(client));
                serving.setDaemon(true);
                serving.start();
            }
        } catch (IOException closed) {
        }
    }

    private static void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                byte[] reply = echoReply(packet);
                if (reply != null) {
                    out.writeShort(reply.length);
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException ended) {
        }
    }

    /** The echo reply to an IPv4 ICMP echo request, or null for any other packet. */
    private static byte[] echoReply(byte[] packet) {
        int header = (packet.length > 0 ? packet[0] & 0x0f : 0) * 4;
        if (header < 20 || packet.length < header + 8 || (packet[0] & 0xf0) != 0x40 || packet[9] != 1 || packet[header] != 8) {
            return null;
        }
        byte[] reply = packet.clone();
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, 16, reply, 12, 4);
        reply[header] = 0;
        reply[header + 2] = 0;
        reply[header + 3] = 0;
        int sum = checksum(reply, header);
        reply[header + 2] = (byte) (sum >> 8);
        reply[header + 3] = (byte) sum;
        return reply;
    }

    /** The Internet checksum of the bytes from offset to the end. */
    public static int checksum(byte[] data, int offset) {
        int sum = 0;
        for (int i = offset; i < data.length; i += 2) {
            sum += (data[i] & 0xff) << 8 | (i + 1 < data.length ? data[i + 1] & 0xff : 0);
        }
        while (sum >> 16 != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return ~sum & 0xffff;
    }
}
