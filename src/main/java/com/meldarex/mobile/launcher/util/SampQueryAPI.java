/*
 * Talks to one host and port over UDP. Each public query builds an 11-byte header (the four magic
 * letters, the IPv4 bytes, the port in little-endian order and an opcode), sends it with an
 * optional payload through request, and parses the little-endian reply that follows the echoed
 * header. Short or inconsistent replies raise runtime exceptions that are caught and turned into
 * null. The volatile socket field lets close() on another thread end a blocking receive, and the
 * closed flag never resets, so after close() every later call returns null or -1 at once.
 */
package com.meldarex.mobile.launcher.util;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Queries one server with the SA-MP UDP query protocol: info (i), rules (r) and ping (p). Each
 * call returns null, or -1, when no valid answer arrives in time; close() ends a waiting call.
 */
public class SampQueryAPI {
    /**
     * A budget for the whole request, not for each receive: the loop shrinks the socket timeout as
     * the deadline nears.
     */
    private static final int TIMEOUT_MS = 1500;
    private static final Charset TEXT = Charset.forName("windows-1252");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String host;
    private final int port;
    private volatile DatagramSocket socket;
    private volatile boolean closed;

    public SampQueryAPI(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Password flag ("1"/"0"), players, max players, host name, game mode and language. */
    public String[] queryInfo() {
        ByteBuffer answer = request('i', new byte[0]);
        if (answer == null) return null;
        try {
            // Reply layout: one password byte, two unsigned 16-bit counts, then three strings,
            // each preceded by a 32-bit length.
            String password = answer.get() != 0 ? "1" : "0";
            // Masking reads the short as unsigned, so 0xFFFF gives 65535 rather than -1.
            int players = answer.getShort() & 0xffff;
            int maxPlayers = answer.getShort() & 0xffff;
            String hostname = readString(answer, answer.getInt());
            String mode = readString(answer, answer.getInt());
            String language = readString(answer, answer.getInt());
            return new String[] {password, Integer.toString(players), Integer.toString(maxPlayers),
                    hostname, mode, language};
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** Round trip in milliseconds, or -1. */
    public int ping() {
        // The server echoes these four random bytes, so comparing them rejects a late reply to an
        // earlier ping that carries the same header.
        byte[] token = new byte[4];
        RANDOM.nextBytes(token);
        long started = SystemClock.elapsedRealtime();
        ByteBuffer answer = request('p', token);
        if (answer == null || answer.remaining() < 4) return -1;
        byte[] echoed = new byte[4];
        answer.get(echoed);
        if (!Arrays.equals(token, echoed)) return -1;
        // The timer starts before request, so the result includes the host lookup and socket
        // setup; max clamps it at zero.
        return (int) Math.max(0, SystemClock.elapsedRealtime() - started);
    }

    /** The server's rules in the order it sent them. */
    public Map<String, String> queryRules() {
        ByteBuffer answer = request('r', new byte[0]);
        if (answer == null) return null;
        try {
            // Rule names and values carry one-byte lengths, unlike the 32-bit lengths in the info
            // reply.
            int count = answer.getShort() & 0xffff;
            Map<String, String> rules = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                String name = readString(answer, answer.get() & 0xff);
                String value = readString(answer, answer.get() & 0xff);
                // A repeated name overwrites the value but keeps its first position in the
                // LinkedHashMap.
                rules.put(name, value);
            }
            return rules;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    public void close() {
        closed = true;
        // Reading the field once into a local means that a request clearing it in its finally
        // block between the check and the call cannot cause a null dereference.
        DatagramSocket current = socket;
        if (current != null) current.close();
    }

    /** Sends one request and returns the answer after the echoed header (and payload for p). */
    private ByteBuffer request(char opcode, byte[] payload) {
        if (closed) return null;
        try (DatagramSocket datagram = new DatagramSocket()) {
            // The socket is published before closed is checked again, so a close() racing with
            // socket creation either closes this socket or is caught by the check below.
            socket = datagram;
            if (closed) return null;
            InetAddress address = InetAddress.getByName(host);
            byte[] header = header(address, opcode);
            byte[] packet = Arrays.copyOf(header, header.length + payload.length);
            System.arraycopy(payload, 0, packet, header.length, payload.length);
            datagram.send(new DatagramPacket(packet, packet.length, address, port));
            long deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS;
            byte[] buffer = new byte[4096];
            while (!closed) {
                long left = deadline - SystemClock.elapsedRealtime();
                if (left <= 0) return null;
                // left never exceeds TIMEOUT_MS, so the cast cannot overflow; when it runs out,
                // receive throws SocketTimeoutException, an IOException, and the call returns
                // null.
                datagram.setSoTimeout((int) left);
                DatagramPacket received = new DatagramPacket(buffer, buffer.length);
                datagram.receive(received);
                // A reply that is too short or whose header differs (another opcode, address or
                // port) is skipped, and the loop waits for the time left.
                if (received.getLength() < header.length
                        || !Arrays.equals(header, Arrays.copyOf(buffer, header.length))) {
                    continue;
                }
                // The array is wrapped, not copied: the position starts right after the header and
                // the limit is the end of the received packet.
                return ByteBuffer.wrap(buffer, header.length, received.getLength() - header.length)
                        .order(ByteOrder.LITTLE_ENDIAN);
            }
            return null;
        } catch (IOException | RuntimeException failure) {
            return null;
        } finally {
            socket = null;
        }
    }

    private byte[] header(InetAddress address, char opcode) {
        byte[] ip = address.getAddress();
        byte[] header = new byte[11];
        header[0] = 'S';
        header[1] = 'A';
        header[2] = 'M';
        header[3] = 'P';
        // IPv6 addresses keep zeros here; the server echoes whatever it receives.
        if (ip.length == 4) System.arraycopy(ip, 0, header, 4, 4);
        // Low byte first: port 7777 is 0x1E61, so byte 8 is 0x61 and byte 9 is 0x1E.
        header[8] = (byte) (port & 0xff);
        header[9] = (byte) ((port >> 8) & 0xff);
        header[10] = (byte) opcode;
        return header;
    }

    private static String readString(ByteBuffer buffer, int length) {
        // Throwing, not returning null, lets the callers' RuntimeException catch turn a bad length
        // into a null result.
        if (length < 0 || length > buffer.remaining()) throw new IllegalStateException("length");
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, TEXT);
    }
}
