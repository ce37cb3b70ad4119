package com.e.oraleval.core.util;

/**
 * The scoring servers' table. Every address comes from one setting, the system property {@value #PROPERTY}
 * ("host:port"; the start command and the tests point it at the stand-in server on 127.0.0.1), and is
 * {@value #DEFAULT_SERVER} when it is not set. The backup port is the next one; the HTTP channel posts to the same
 * host and port. Both channel types use the same server.
 */
public class ChannelUtils {
    public static final String PROPERTY = "oraleval.server";
    static final String DEFAULT_SERVER = "127.0.0.1:8766";

    public static class Server {
        public final String host;
        /** The name to resolve: the host. */
        public final String dns;
        public final int port;

        Server(String host, int port) {
            this.host = host;
            this.dns = host;
            this.port = port;
        }
    }

    private static Server server() {
        String value = System.getProperty(PROPERTY);
        if (value == null || value.length() == 0) {
            value = DEFAULT_SERVER;
        }
        int colon = value.lastIndexOf(':');
        return new Server(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
    }

    public static Server getPort1Address(boolean isCH) {
        return server();
    }

    /** The backup port at the address the first attempt resolved, or at the server's host. */
    public static Server getPort2Address(String dns, boolean isCH) {
        return new Server(dns != null ? dns : server().host, getPort2(isCH));
    }

    public static int getPort2(boolean isCH) {
        return server().port + 1;
    }

    public static Server getServer(boolean isCH) {
        return server();
    }

    public static String getUrl(int index, boolean isCH) {
        return getDefaultUrl(isCH);
    }

    public static String getDefaultUrl(boolean isCH) {
        Server s = server();
        return "http://" + s.host + ":" + s.port + "/eval/pcm";
    }

    public static String describe(boolean isCH) {
        Server s = server();
        return s.host + ":" + s.port + "/" + getPort2(isCH);
    }
}
