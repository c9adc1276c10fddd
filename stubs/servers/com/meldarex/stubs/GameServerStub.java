/*
 * Binds a UDP socket on the loopback address and answers each datagram from a daemon thread. Each
 * reply copies the 11-byte request header and then adds that opcode's payload, with numbers in
 * little-endian order.
 */
package com.meldarex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for a SA-MP game server's query port: answers the UDP query opcodes i (info), r (rules)
 * and p (ping) on 127.0.0.1 from the values given to it. It runs no game. Several run at once on
 * different ports.
 */
public final class GameServerStub implements AutoCloseable {
    private static final Charset TEXT = Charset.forName("windows-1252");

    private final DatagramSocket socket;
    private final String name;
    private final String mode;
    private final String language;
    private final int players;
    private final int maxPlayers;
    private final boolean password;
    private final Map<String, String> rules;
    private volatile int answered;

    /** Port 0 takes a free one. */
    public GameServerStub(int port, String name, String mode, String language, int players, int maxPlayers,
                          boolean password, Map<String, String> rules) throws IOException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.name = name;
        this.mode = mode;
        this.language = language;
        this.players = players;
        this.maxPlayers = maxPlayers;
        this.password = password;
        this.rules = new LinkedHashMap<>(rules);
        Thread thread = new Thread(this::serve, "game-server-stub-" + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** How many queries were answered. */
    public int answered() {
        return answered;
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                byte[] reply = answer(Arrays.copyOf(request.getData(), request.getLength()));
                if (reply == null) continue;
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                answered++;
            } catch (SocketException closed) {
                return;
            } catch (IOException ignored) {
                // A failed send drops that one answer.
            }
        }
    }

    private byte[] answer(byte[] request) {
        if (request.length < 11 || request[0] != 'S' || request[1] != 'A' || request[2] != 'M' || request[3] != 'P') {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(request, 0, 11);
        switch (request[10]) {
            case 'p':
                if (request.length < 15) return null;
                out.write(request, 11, 4);
                break;
            case 'i':
                out.write(password ? 1 : 0);
                writeShort(out, players);
                writeShort(out, maxPlayers);
                writeLongString(out, name);
                writeLongString(out, mode);
                writeLongString(out, language);
                break;
            case 'r':
                writeShort(out, rules.size());
                for (Map.Entry<String, String> rule : rules.entrySet()) {
                    writeShortString(out, rule.getKey());
                    writeShortString(out, rule.getValue());
                }
                break;
            default:
                // A real SA-MP server also answers the c and d player-list opcodes, but this stub
                // drops them, and every other opcode, without a reply.
                return null;
        }
        return out.toByteArray();
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private static void writeLongString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(TEXT);
        writeShort(out, bytes.length);
        writeShort(out, 0);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeShortString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(TEXT);
        int length = Math.min(255, bytes.length);
        out.write(length);
        out.write(bytes, 0, length);
    }

    @Override
    public void close() {
        socket.close();
    }
}
