// Stand-in for the DPush push backend, a server that can't be had here: the JDK's HTTP server on
// 127.0.0.1 keeping what the SDK's calls need. Run: java stubs/PushServer.java [port] [folder]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PushServer {
    /** The config of the last POST /register. */
    public volatile String config;

    private final List<String> reports = new ArrayList<>();
    private final List<String> queue = new ArrayList<>();
    private String control = "{}";
    private final Path files;
    private final HttpServer server;

    public PushServer(int port, Path files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies of POST /report, in arrival order. */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "{}";
        if ("GET".equals(exchange.getRequestMethod())) {
            Path file = files.resolve(path.substring(1));
            answer(exchange, Files.isRegularFile(file) ? 200 : 404,
                    Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
            return;
        } else if (path.equals("/register")) {
            config = body;
            answer = "{\"code\":2000,\"res\":{\"control\":" + control + "}}";
        } else if (path.equals("/control")) {
            control = body;
        } else if (path.equals("/push")) {
            queue.add(body);
        } else if (path.equals("/heartbeat")) {
            answer = "{\"code\":2000,\"res\":{\"list\":[" + String.join(",", queue) + "]}}";
            queue.clear();
        } else if (path.equals("/report")) {
            reports.add(body);
            System.out.println("report: " + body);
        } else {
            answer(exchange, 404, new byte[0]);
            return;
        }
        answer(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8800;
        Path files = Paths.get(args.length > 1 ? args[1] : ".");
        System.out.println("push backend stand-in on " + new PushServer(port, files).url());
    }
}
