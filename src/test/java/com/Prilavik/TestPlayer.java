package com.Prilavik;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// A player program for the tests: logs in and speaks the room's packets over loopback.
class TestPlayer implements Closeable {
    private final Socket socket;
    private final DataInputStream in;

    TestPlayer(int port, String login) throws Exception {
        this(port, packet(0, login));
    }

    // Connects and sends these bytes first: a login, or what a wrong client sends.
    TestPlayer(int port, byte[] first) throws Exception {
        Socket connected = null;
        // Up to 50 tries, 100 ms apart (about 5 s), while the server thread starts listening.
        for (int tries = 0; connected == null; tries++) {
            try {
                connected = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
        socket = connected;
        // A read that gets nothing for 15 s throws instead of hanging the test. 15 s is above the
        // room's 10 s login limit.
        socket.setSoTimeout(15000);
        in = new DataInputStream(socket.getInputStream());
        send(first);
    }

    static byte[] packet(int action, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16LE);
        // The length counts the 2-byte action plus the body, not itself. "dave" is 8 body bytes,
        // so the length is 10 and the packet 14 bytes.
        return ByteBuffer.allocate(6 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(2 + body.length).putShort((short) action).put(body).array();
    }

    void send(int action, String text) throws IOException {
        send(packet(action, text));
    }

    // Sends the packets back to back, in one write.
    void send(byte[]... packets) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] packet : packets) bytes.writeBytes(packet);
        // One write, so back-to-back packets can reach the room in a single read.
        socket.getOutputStream().write(bytes.toByteArray());
    }

    // Reads packets until one of this action comes and returns its text.
    String until(int action) throws IOException {
        while (true) {
            byte[] head = new byte[6];
            in.readFully(head);
            ByteBuffer buffer = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            // The 6-byte head is the length then the action, so the body is length minus 2.
            byte[] body = new byte[buffer.getInt() - 2];
            in.readFully(body);
            // Packets of other actions are read and dropped.
            if (buffer.getShort() == action) return new String(body, StandardCharsets.UTF_16LE);
        }
    }

    boolean isClosedByRoom() throws IOException {
        // -1 means the room closed the socket. If the room keeps it open and silent, the read
        // timeout throws.
        return in.read() == -1;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
