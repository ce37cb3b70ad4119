package com.velvalix.booksdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The book SDK's server for tests, on a free 127.0.0.1 port, answering as the backend stand-in does
 * (which is not in this branch yet): a request to path P gets data/P.json, else data/P as it is, else 404.
 * Records the paths it received.
 */
public class LoopbackServer {
    private final File dataDir;
    private final HttpServer server;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public LoopbackServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        received.add(path);
        File reply = new File(dataDir, path + ".json");
        File file = reply.isFile() ? reply : new File(dataDir, path);
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : ("no reply for /" + path).getBytes();
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
