package knxgateway;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a KNXnet/IP gateway (a device), for runs and tests on this machine: a UDP server on
 * the loopback address that accepts one tunnelling connection at a time, answers connect,
 * connection-state and disconnect requests, acknowledges tunnelling requests and confirms them,
 * records and prints each group write, and answers a group read with the last value written to
 * that group address. Written from the KNXnet/IP frame layout, not from the app's own classes.
 */
public final class KnxGateway implements AutoCloseable {
    private final DatagramSocket socket;
    private final Map<String, byte[]> values = new ConcurrentHashMap<>();
    private final List<String> writes = new ArrayList<>();
    private final Thread thread;
    private int channel;
    private int sequence;

    public KnxGateway(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        thread = new Thread(this::serve, "KnxGateway");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The group writes so far, as "1/2/3=0c33" (address, then the value bytes in hex). */
    public synchronized List<String> getWrites() {
        return new ArrayList<>(writes);
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                handle(packet.getData(), packet.getLength(), packet.getSocketAddress());
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    System.out.println("KNX gateway: " + e);
                }
            }
        }
    }

    private void handle(byte[] p, int length, SocketAddress client) throws IOException {
        int service = (p[2] & 0xff) << 8 | p[3] & 0xff;
        switch (service) {
            case 0x0205: // connect request: channel, status, data endpoint, tunnel connection data
                channel = channel % 255 + 1;
                sequence = 0;
                InetAddress local = socket.getLocalAddress();
                byte[] ip = local.getAddress();
                send(client, 0x0206, channel, 0, 8, 1, ip[0], ip[1], ip[2], ip[3], getPort() >> 8, getPort(), 4, 4, 0x11, 0xff);
                break;
            case 0x0207: // connection-state request
                send(client, 0x0208, p[6], 0);
                break;
            case 0x0209: // disconnect request
                send(client, 0x020a, p[6], 0);
                break;
            case 0x0420: // tunnelling request: header, then the cEMI frame
                send(client, 0x0421, 4, p[7], p[8], 0);
                tunnel(p, 10, length, client);
                break;
            default: // tunnelling acks of the client need no answer
                break;
        }
    }

    private void tunnel(byte[] p, int cemi, int length, SocketAddress client) throws IOException {
        if ((p[cemi] & 0xff) != 0x11) { // only L_Data.req
            return;
        }
        int frame = cemi + 2 + (p[cemi + 1] & 0xff); // after the additional info
        boolean group = (p[frame + 1] & 0x80) != 0;
        String address = ((p[frame + 4] & 0xff) >> 3) + "/" + (p[frame + 4] & 7) + "/" + (p[frame + 5] & 0xff);
        int dataLength = p[frame + 6] & 0xff;
        int apci = (p[frame + 7] & 3) << 2 | (p[frame + 8] & 0xc0) >> 6;
        byte[] data = new byte[dataLength == 1 ? 1 : dataLength - 1];
        if (dataLength == 1) {
            data[0] = (byte) (p[frame + 8] & 0x3f);
        } else {
            System.arraycopy(p, frame + 9, data, 0, data.length);
        }
        byte[] confirm = new byte[length - cemi];
        System.arraycopy(p, cemi, confirm, 0, confirm.length);
        confirm[0] = 0x2e; // L_Data.con
        tunnelToClient(client, confirm);
        if (!group) {
            return;
        }
        if (apci == 2) { // group value write
            values.put(address, data);
            synchronized (this) {
                writes.add(address + "=" + hex(data));
            }
            System.out.println("KNX gateway: write " + address + " = " + hex(data));
        } else if (apci == 0 && values.containsKey(address)) { // group value read: answer the last value
            byte[] value = values.get(address);
            byte[] response = new byte[11 + (value.length == 1 ? 0 : value.length)];
            response[0] = 0x29; // L_Data.ind
            response[2] = (byte) 0xbc;
            response[3] = (byte) 0xe0;
            response[4] = 0x11;
            response[5] = (byte) 0xff;
            response[6] = p[frame + 4];
            response[7] = p[frame + 5];
            response[8] = (byte) (value.length == 1 ? 1 : value.length + 1);
            response[10] = (byte) (0x40 | (value.length == 1 ? value[0] & 0x3f : 0));
            if (value.length > 1) {
                System.arraycopy(value, 0, response, 11, value.length);
            }
            tunnelToClient(client, response);
        }
    }

    private void tunnelToClient(SocketAddress client, byte[] cemi) throws IOException {
        byte[] packet = new byte[10 + cemi.length];
        int[] header = {6, 0x10, 4, 0x20, packet.length >> 8, packet.length & 0xff, 4, channel, sequence++ & 0xff, 0};
        for (int i = 0; i < header.length; i++) {
            packet[i] = (byte) header[i];
        }
        System.arraycopy(cemi, 0, packet, 10, cemi.length);
        socket.send(new DatagramPacket(packet, packet.length, client));
    }

    private void send(SocketAddress client, int service, int... body) throws IOException {
        byte[] packet = new byte[6 + body.length];
        packet[0] = 6;
        packet[1] = 0x10;
        packet[2] = (byte) (service >> 8);
        packet[3] = (byte) service;
        packet[4] = (byte) (packet.length >> 8);
        packet[5] = (byte) packet.length;
        for (int i = 0; i < body.length; i++) {
            packet[6 + i] = (byte) body[i];
        }
        socket.send(new DatagramPacket(packet, packet.length, client));
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    @Override
    public void close() {
        socket.close();
    }
}
