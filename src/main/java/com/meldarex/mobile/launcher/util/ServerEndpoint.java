package com.meldarex.mobile.launcher.util;

import java.util.regex.Pattern;

/** A validated host and port; the host is kept trimmed and the port lies in 1..65535. */
public final class ServerEndpoint {
    public static final int DEFAULT_PORT = 7777;
    /** Host names (letters, digits, '-' and '.') and dotted IPv4 addresses. */
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?");

    private final String host;
    private final int port;

    private ServerEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * An empty port text takes the port of a "host:port" address, or 7777 when it has none.
     * Invalid input throws IllegalArgumentException with a message for the user.
     */
    public static ServerEndpoint parse(String host, String port) {
        String address = host == null ? "" : host.trim();
        String portText = port == null ? "" : port.trim();
        int colon = address.lastIndexOf(':');
        if (portText.isEmpty() && colon >= 0) {
            portText = address.substring(colon + 1).trim();
            address = address.substring(0, colon).trim();
        }
        if (address.isEmpty()) {
            throw new IllegalArgumentException("Ingresá la dirección del servidor");
        }
        if (!HOST.matcher(address).matches() || address.contains("..")) {
            throw new IllegalArgumentException("La dirección no es válida");
        }
        int number;
        if (portText.isEmpty()) {
            number = DEFAULT_PORT;
        } else {
            try {
                number = Integer.parseInt(portText);
            } catch (NumberFormatException notNumber) {
                throw new IllegalArgumentException("El puerto debe ser un número");
            }
        }
        if (number < 1 || number > 65535) {
            throw new IllegalArgumentException("El puerto debe estar entre 1 y 65535");
        }
        return new ServerEndpoint(address, number);
    }

    public String getHost() { return host; }

    public int getPort() { return port; }

    public String key() { return host + ":" + port; }
}
