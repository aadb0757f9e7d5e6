package com.dalrovia.droidcontrol.schedule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A companion-app client of the command server: lines of "NNN text", multi-line replies as
 * "NNN-text" up to the last "NNN text", and the push-data exchange (total, chunk, raw bytes).
 */
public final class CommandClient implements AutoCloseable {
    private final Socket socket;
    private final BufferedReader in;
    private final OutputStream out;
    public final String greeting;

    public CommandClient(String host, int port) throws IOException {
        socket = new Socket(host, port);
        socket.setSoTimeout(20000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = socket.getOutputStream();
        greeting = in.readLine();
    }

    /** Sends a line and returns the reply's lines. */
    public List<String> send(String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        List<String> reply = new ArrayList<>();
        String next;
        do {
            next = in.readLine();
            reply.add(next);
        } while (next != null && next.length() > 3 && next.charAt(3) == '-');
        return reply;
    }

    /** Sends the command, then the data in one chunk when the server asks for it; the last reply. */
    public String push(String command, byte[] data) throws IOException {
        String reply = last(send(command));
        if (!reply.startsWith("354")) {
            return reply;
        }
        send("total " + data.length);
        last(send("chunk " + data.length));
        out.write(data);
        out.flush();
        String result = in.readLine();
        while (result != null && result.startsWith("354")) { // remaining: 0 before the result
            result = in.readLine();
        }
        return result;
    }

    private static String last(List<String> reply) {
        return reply.get(reply.size() - 1);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
