// Stand-in for the Stash REST API 1.0: not the real server.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Stash REST API 1.0, for the calls that the Stash connector makes. It answers
 * from a folder of git repositories, {@code <root>/<PROJECT KEY>/<slug>} for projects and
 * {@code <root>/~<user>/<slug>} for users' repositories, and the settings file {@code stash.json}
 * in that folder:
 * <pre>
 * { "users":    { "jane": "&lt;password&gt;" },
 *   "projects": { "TOOLS": { "id": 1, "name": "Tools" } },
 *   "repos":    { "TOOLS/build": { "id": 5, "name": "Build", "public": true, "state": "AVAILABLE" } } }
 * </pre>
 * Requests need HTTP Basic credentials of a user. Start it with: {@code StashStub <port> <folder>}.
 */
public class StashStub extends StubServer {

    private static final Pattern PATH = Pattern.compile(
            "(/rest/api/1.0)?/(projects|users)/([^/]+)/repos(?:/([^/]+)(?:/(files|browse)/?(.*))?)?");

    public StashStub(Path root) throws IOException {
        super(root, "stash.json");
    }

    public static void main(String[] args) throws IOException {
        run(new StashStub(folder(args)), args);
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = auth == null || !auth.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length != 2 || !credentials[1].equals(settings.path("users").path(credentials[0]).asText(null))) {
            sendJson(exchange, 401, message("Authentication failed. Please check that you have provided a valid username and password."));
            return;
        }
        String user = credentials[0];
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        Matcher m = PATH.matcher(path);
        JsonNode body = null;
        // Every project folder is listed whatever the user's permissions, unlike Stash, which
        // lists only the projects the user can see.
        if (path.equals("/rest/api/1.0/projects")) {
            ArrayNode projects = JSON.createArrayNode();
            for (String key : children(root)) {
                if (!key.startsWith("~")) {
                    JsonNode project = settings.path("projects").path(key);
                    projects.addObject().put("id", project.path("id").asInt()).put("key", key)
                            .put("name", project.path("name").asText(key));
                }
            }
            body = page(projects, query);
        } else if (m.matches()) {
            boolean rest = m.group(1) != null;
            String owner = (m.group(2).equals("users") ? "~" : "") + m.group(3);
            String slug = m.group(4);
            Path repo = slug == null ? null : root.resolve(owner).resolve(slug);
            if (rest && slug == null && Files.isDirectory(root.resolve(owner))) {
                ArrayNode repos = JSON.createArrayNode();
                for (String name : children(root.resolve(owner))) {
                    repos.add(repository(exchange, user, owner, name));
                }
                body = page(repos, query);
            } else if (repo == null || !Files.isDirectory(repo)) {
                body = null;
            } else if (rest && m.group(5) == null) {
                body = repository(exchange, user, owner, slug);
            } else if (rest && m.group(5).equals("files")) {
                List<String> files = allFiles(repo, query.getOrDefault("at", "HEAD"));
                ArrayNode values = JSON.createArrayNode();
                files.forEach(values::add);
                body = page(values, query);
            } else if (!rest && "browse".equals(m.group(5)) && query.containsKey("raw")) {
                byte[] raw = git(repo, "cat-file", "blob", query.getOrDefault("at", "HEAD") + ":" + m.group(6));
                if (raw != null) {
                    send(exchange, 200, raw);
                    return;
                }
            }
        }
        answer(exchange, body);
    }

    /** The page of a paged answer that the query's start and limit (25 if not given) ask for. */
    private static ObjectNode page(ArrayNode all, Map<String, String> query) {
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        ArrayNode values = JSON.createArrayNode();
        for (int i = start; i < Math.min(all.size(), start + limit); i++) {
            values.add(all.get(i));
        }
        // The page has no nextPageStart field, which Stash adds when isLastPage is false. A client
        // here has to derive the next start from start plus size.
        ObjectNode page = JSON.createObjectNode()
                .put("size", values.size())
                .put("limit", limit)
                .put("start", start)
                .put("isLastPage", start + values.size() >= all.size());
        page.set("values", values);
        return page;
    }

    private ObjectNode repository(HttpExchange exchange, String user, String owner, String slug) {
        JsonNode repoSettings = settings.path("repos").path(owner + "/" + slug);
        String host = exchange.getRequestHeaders().getFirst("Host");
        ObjectNode repo = JSON.createObjectNode()
                .put("id", repoSettings.path("id").asInt(Math.abs((owner + "/" + slug).hashCode())))
                .put("slug", slug)
                .put("name", repoSettings.path("name").asText(slug))
                .put("state", repoSettings.path("state").asText("AVAILABLE"))
                .put("public", repoSettings.path("public").asBoolean());
        repo.putObject("project").put("key", owner);
        ArrayNode clone = repo.putObject("links").putArray("clone");
        clone.addObject().put("href", "http://" + user + "@" + host + "/scm/" + owner + "/" + slug + ".git").put("name", "http");
        clone.addObject().put("href", "ssh://git@" + host.replaceFirst(":\\d+$", "") + "/" + owner + "/" + slug + ".git").put("name", "ssh");
        return repo;
    }
}
