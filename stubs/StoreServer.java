// Stand-in for the store's web server (the farm PC's shop site), which is another program and not part of
// this app. It answers only what the app asks at launch: GET /api/store with 200 and a JSON object that
// names the store; every other path gets 404. Run: java stubs/StoreServer.java 8080
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StoreServer {
    /** Binds 127.0.0.1 on the port (0 for a free one) and starts serving. */
    public static HttpServer start(int port, String name) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            boolean store = "GET".equals(ex.getRequestMethod()) && "/api/store".equals(ex.getRequestURI().getPath());
            byte[] body = (store ? "{\"name\":\"" + name.replace("\"", "\\\"") + "\"}" : "").getBytes(StandardCharsets.UTF_8);
            if (store) ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(store ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "Hen House");
        System.out.println("Store stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
