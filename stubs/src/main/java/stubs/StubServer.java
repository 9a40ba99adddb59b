// Stand-in for the GitHub and Stash servers, which cannot be had here: not the real servers.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Base of the stand-ins for the GitHub and Stash servers: an HTTP server on 127.0.0.1 that
 * answers from a folder of real git repositories, read with git, and one settings file there.
 */
public abstract class StubServer {

    protected static final ObjectMapper JSON = new ObjectMapper();

    protected final Path root;
    protected final JsonNode settings;
    private HttpServer server;

    protected StubServer(Path root, String settingsFile) throws IOException {
        this.root = root;
        this.settings = JSON.readTree(root.resolve(settingsFile).toFile());
    }

    /** Starts the server on the port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Exception e) {
                sendJson(exchange, 500, message(e.toString()));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    protected abstract void serve(HttpExchange exchange) throws IOException;

    /** Starts a stand-in from the command line: port, folder. */
    protected static void run(StubServer stub, String[] args) throws IOException {
        int port = stub.start(Integer.parseInt(args[0]));
        System.out.println(stub.getClass().getSimpleName() + " serving " + stub.root + " on http://127.0.0.1:" + port);
    }

    protected static Path folder(String[] args) {
        if (args.length != 2) {
            throw new IllegalArgumentException("arguments: <port> <folder>");
        }
        return Paths.get(args[1]);
    }

    /** Runs git in a repository; returns its output, or null when git fails. */
    protected static byte[] git(Path repo, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("git", "-C", repo.toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out;
        try (InputStream in = process.getInputStream()) {
            out = in.readAllBytes();
        }
        try {
            return process.waitFor() == 0 ? out : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    protected static String gitText(Path repo, String... args) throws IOException {
        byte[] out = git(repo, args);
        return out == null ? null : new String(out, StandardCharsets.UTF_8).trim();
    }

    /** The paths of all files at a commit. */
    protected static List<String> allFiles(Path repo, String commit) throws IOException {
        List<String> files = new ArrayList<>();
        for (String path : gitText(repo, "ls-tree", "-r", "-z", "--name-only", commit).split("\0")) {
            if (!path.isEmpty()) {
                files.add(path);
            }
        }
        return files;
    }

    /** The names of the sub-folders of a folder, sorted. */
    protected static List<String> children(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    protected static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("[&?]")) {
                String[] kv = pair.split("=", 2);
                params.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    protected static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    protected static JsonNode readJson(HttpExchange exchange) throws IOException {
        return JSON.readTree(exchange.getRequestBody());
    }

    protected static ObjectNode message(String text) {
        return JSON.createObjectNode().put("message", text);
    }

    /** Sends the body, or 404 when there is none. */
    protected static void answer(HttpExchange exchange, JsonNode body) throws IOException {
        if (body == null) {
            // A missing repository, commit or file is always answered with status 404 and a JSON
            // body holding only a message of Not Found, without the extra fields the real GitHub
            // API adds to its error bodies.
            sendJson(exchange, 404, message("Not Found"));
        } else {
            sendJson(exchange, 200, body);
        }
    }

    protected static void sendJson(HttpExchange exchange, int status, JsonNode body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, JSON.writeValueAsBytes(body));
    }

    protected static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null || exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
