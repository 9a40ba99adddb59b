// Stand-in for the GitHub (Enterprise) REST API v3: not the real server.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the GitHub (Enterprise) REST API v3, for the calls that the connectors make.
 * It answers under /api/v3 from a folder of git repositories, {@code <root>/<owner>/<repo>}, and
 * the settings file {@code github.json} in that folder:
 * <pre>
 * { "tokens": { "&lt;token&gt;": { "login": "jane", "scopes": ["repo", "read:org"],
 *                           "limit": 100, "refuseMemberships": false } },
 *   "orgs":   { "acme": { "id": 1, "members": { "jane": { "role": "admin", "state": "active" } } } },
 *   "repos":  { "acme/tools": { "id": 7, "description": "...", "language": "Java",
 *                               "private": true, "watchers": 2, "source": "jane/tools" } } }
 * </pre>
 * "limit" is the number of requests the token may make; "refuseMemberships" makes the
 * memberships list answer 404, as a server without that API does. Hooks are kept in memory.
 * Start it with: {@code GithubStub <port> <folder>}.
 */
public class GithubStub extends StubServer {

    private static final String API = "/api/v3";

    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> hooks = new ConcurrentHashMap<>();
    private final AtomicInteger hookIds = new AtomicInteger();

    public GithubStub(Path root) throws IOException {
        super(root, "github.json");
    }

    public static void main(String[] args) throws IOException {
        run(new GithubStub(folder(args)), args);
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // The stub strips only a leading "token " and takes anything else as the token itself. It
        // answers 401 when there is no header, unlike GitHub, which serves public data to
        // anonymous requests and also accepts the Bearer scheme.
        JsonNode token = settings.path("tokens").path(auth == null ? "" : auth.replaceFirst("^token ", ""));
        if (token.isMissingNode()) {
            sendJson(exchange, 401, message("Bad credentials"));
            return;
        }
        String user = token.path("login").asText();
        // Requests are counted for the life of the stub and never reset, unlike GitHub's hourly
        // window. The stub also sends X-RateLimit-Remaining only when the limit is reached,
        // whereas GitHub sends it with every response.
        int used = requests.computeIfAbsent(auth, k -> new AtomicInteger()).getAndIncrement();
        if (token.has("limit") && used >= token.path("limit").asInt()) {
            exchange.getResponseHeaders().set("X-RateLimit-Remaining", "0");
            sendJson(exchange, 403, message("API rate limit exceeded for " + user + "."));
            return;
        }
        List<String> scopes = new ArrayList<>();
        token.path("scopes").forEach(scope -> scopes.add(scope.asText()));
        exchange.getResponseHeaders().set("X-OAuth-Scopes", String.join(", ", scopes));

        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String base = base(exchange);
        Matcher m = match("/raw/([^/]+/[^/]+)/(.+)", path);
        byte[] raw = m == null ? null : git(root.resolve(m.group(1)), "cat-file", "blob", query(exchange).get("ref") + ":" + m.group(2));
        if (raw != null) {
            send(exchange, 200, raw);
            return;
        }
        path = path.startsWith(API) ? path.substring(API.length()) : "";
        JsonNode body;
        if (path.equals("/user")) {
            body = person(base, user, "User");
        } else if (path.equals("/user/orgs")) {
            ArrayNode orgs = JSON.createArrayNode();
            for (String org : orgsOf(user)) {
                orgs.add(person(base, org, "Organization"));
            }
            body = orgs;
        } else if (path.equals("/user/memberships/orgs")) {
            ArrayNode memberships = JSON.createArrayNode();
            for (String org : orgsOf(user)) {
                memberships.add(membership(base, org, user));
            }
            body = token.path("refuseMemberships").asBoolean() ? null : memberships;
        } else if ((m = match("/user/memberships/orgs/([^/]+)", path)) != null) {
            body = orgsOf(user).contains(m.group(1)) ? membership(base, m.group(1), user) : null;
        } else if ((m = match("/(users|orgs)/([^/]+)", path)) != null) {
            String kind = isOrg(m.group(2)) ? "Organization" : "User";
            boolean known = Files.isDirectory(root.resolve(m.group(2))) || isOrg(m.group(2)) || m.group(2).equals(user);
            body = known && (m.group(1).equals("users") || isOrg(m.group(2))) ? person(base, m.group(2), kind) : null;
        } else if ((m = match("/(users|orgs)/([^/]+)/repos", path)) != null) {
            // Every repository comes back in one answer, with no Link header and no per_page
            // handling, unlike GitHub, which pages its lists.
            ArrayNode repos = JSON.createArrayNode();
            for (String name : children(root.resolve(m.group(2)))) {
                repos.add(repository(base, m.group(2) + "/" + name, user, false));
            }
            body = m.group(1).equals("orgs") && !isOrg(m.group(2)) ? null : repos;
        } else if ((m = match("/repos/([^/]+/[^/]+)", path)) != null) {
            body = exists(m.group(1)) ? repository(base, m.group(1), user, true) : null;
        } else if ((m = match("/repos/([^/]+/[^/]+)/contents/?(.*)", path)) != null) {
            body = exists(m.group(1)) ? contents(base, m.group(1), m.group(2), query(exchange).get("ref")) : null;
        } else if (path.equals("/search/code")) {
            body = search(base, query(exchange).get("q"));
        } else if ((m = match("/(orgs/([^/]+)|repos/([^/]+/[^/]+))/hooks(/\\d+)?", path)) != null) {
            boolean target = m.group(2) != null ? isOrg(m.group(2)) : exists(m.group(3));
            if (target && m.group(4) == null && method.equals("POST")) {
                ObjectNode hook = (ObjectNode) readJson(exchange);
                int id = hookIds.incrementAndGet();
                hook.put("id", id).put("url", base + API + path + "/" + id);
                hooks.put(path + "/" + id, hook);
                sendJson(exchange, 201, hook);
                return;
            }
            if (method.equals("DELETE") && hooks.remove(path) != null) {
                send(exchange, 204, null);
                return;
            }
            body = hooks.get(path);
        } else {
            body = null;
        }
        answer(exchange, body);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private boolean isOrg(String login) {
        return settings.path("orgs").has(login);
    }

    private boolean exists(String fullName) {
        return Files.isDirectory(root.resolve(fullName));
    }

    private List<String> orgsOf(String user) {
        List<String> orgs = new ArrayList<>();
        settings.path("orgs").fields().forEachRemaining(org -> {
            if (org.getValue().path("members").has(user)) {
                orgs.add(org.getKey());
            }
        });
        return orgs;
    }

    private ObjectNode person(String base, String login, String type) {
        ObjectNode person = JSON.createObjectNode()
                .put("login", login)
                .put("type", type)
                .put("url", base + API + (type.equals("User") ? "/users/" : "/orgs/") + login)
                .put("html_url", base + "/" + login);
        if (isOrg(login)) {
            person.put("id", settings.path("orgs").path(login).path("id").asInt());
        }
        return person;
    }

    private ObjectNode membership(String base, String org, String user) {
        JsonNode member = settings.path("orgs").path(org).path("members").path(user);
        ObjectNode membership = JSON.createObjectNode()
                .put("url", base + API + "/user/memberships/orgs/" + org)
                .put("state", member.path("state").asText("active"))
                .put("role", member.path("role").asText("member"));
        membership.set("organization", person(base, org, "Organization"));
        membership.set("user", person(base, user, "User"));
        return membership;
    }

    /** Whether the user is an active admin of the organisation. */
    private boolean isAdmin(String org, String user) {
        JsonNode member = settings.path("orgs").path(org).path("members").path(user);
        return member.path("role").asText().equals("admin") && member.path("state").asText("active").equals("active");
    }

    private ObjectNode repository(String base, String fullName, String user, boolean single) throws IOException {
        Path dir = root.resolve(fullName);
        JsonNode settingsOfRepo = settings.path("repos").path(fullName);
        String owner = fullName.substring(0, fullName.indexOf('/'));
        String name = fullName.substring(owner.length() + 1);
        long created = Long.MAX_VALUE;
        long pushed = 0;
        for (String time : gitText(dir, "log", "--all", "--format=%ct").split("\n")) {
            created = Math.min(created, Long.parseLong(time));
            pushed = Math.max(pushed, Long.parseLong(time));
        }
        int forks = 0;
        for (JsonNode other : settings.path("repos")) {
            forks += other.path("source").asText().equals(fullName) ? 1 : 0;
        }
        boolean admin = owner.equals(user) || isAdmin(owner, user);
        boolean member = admin || settings.path("orgs").path(owner).path("members").has(user);

        ObjectNode repo = JSON.createObjectNode()
                .put("id", settingsOfRepo.path("id").asInt(Math.abs(fullName.hashCode())))
                .put("name", name)
                .put("full_name", fullName)
                .put("description", settingsOfRepo.path("description").textValue())
                .put("language", settingsOfRepo.path("language").textValue())
                .put("private", settingsOfRepo.path("private").asBoolean())
                .put("fork", settingsOfRepo.has("source"))
                .put("default_branch", gitText(dir, "symbolic-ref", "--short", "HEAD"))
                .put("url", base + API + "/repos/" + fullName)
                .put("html_url", base + "/" + fullName)
                .put("svn_url", base + "/" + fullName)
                .put("clone_url", base + "/" + fullName + ".git")
                .put("ssh_url", "git@" + base.substring("http://".length()) + ":" + fullName + ".git")
                .put("created_at", Instant.ofEpochSecond(created).toString())
                .put("updated_at", Instant.ofEpochSecond(Long.parseLong(gitText(dir, "log", "-1", "--format=%ct"))).toString())
                .put("pushed_at", Instant.ofEpochSecond(pushed).toString())
                .put("forks_count", forks)
                .put("watchers_count", settingsOfRepo.path("watchers").asInt());
        repo.putObject("owner").put("login", owner).put("type", isOrg(owner) ? "Organization" : "User");
        repo.putObject("permissions").put("admin", admin).put("push", member).put("pull", member);
        if (single && settingsOfRepo.has("source")) {
            repo.putObject("source").put("full_name", settingsOfRepo.path("source").asText());
        }
        return repo;
    }

    private JsonNode contents(String base, String fullName, String path, String ref) throws IOException {
        Path dir = root.resolve(fullName);
        String commit = gitText(dir, "rev-parse", "--verify", (ref == null ? "HEAD" : ref) + "^{commit}");
        String type = commit == null ? null : gitText(dir, "cat-file", "-t", commit + ":" + path);
        if (type == null) {
            return null;
        }
        if (type.equals("blob")) {
            byte[] bytes = git(dir, "cat-file", "blob", commit + ":" + path);
            return entry(base, fullName, path, "file", commit)
                    .put("size", bytes.length)
                    .put("encoding", "base64")
                    .put("content", Base64.getMimeEncoder().encodeToString(bytes));
        }
        ArrayNode entries = JSON.createArrayNode();
        for (String line : gitText(dir, "ls-tree", "-z", commit + ":" + path).split("\0")) {
            String[] fields = line.split("[ \t]", 4);
            String entryPath = path.isEmpty() ? fields[3] : path + "/" + fields[3];
            entries.add(entry(base, fullName, entryPath, fields[1].equals("tree") ? "dir" : "file", commit));
        }
        return entries;
    }

    private ObjectNode entry(String base, String fullName, String path, String type, String commit) {
        return JSON.createObjectNode()
                .put("type", type)
                .put("name", path.substring(path.lastIndexOf('/') + 1))
                .put("path", path)
                .put("url", base + API + "/repos/" + fullName + "/contents/" + path + "?ref=" + commit)
                .put("download_url", type.equals("file") ? base + "/raw/" + fullName + "/" + path + "?ref=" + commit : null);
    }

    /** Code search by path over the default branch: repo:, filename: and extension: terms. */
    private JsonNode search(String base, String q) throws IOException {
        String repo = null;
        String filename = null;
        String extension = null;
        // Terms other than repo:, filename: and extension: are ignored, and file contents are
        // never matched, unlike GitHub's code search.
        for (String term : q.split(" ")) {
            if (term.startsWith("repo:")) {
                repo = term.substring(5);
            } else if (term.startsWith("filename:")) {
                filename = term.substring(9);
            } else if (term.startsWith("extension:")) {
                extension = term.substring(10);
            }
        }
        ArrayNode items = JSON.createArrayNode();
        if (repo != null && exists(repo)) {
            for (String path : allFiles(root.resolve(repo), "HEAD")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                if ((filename == null || name.equalsIgnoreCase(filename))
                        && (extension == null || name.endsWith("." + extension))) {
                    ObjectNode item = entry(base, repo, path, "file", "HEAD");
                    item.putObject("repository").put("full_name", repo);
                    items.add(item);
                }
            }
        }
        ObjectNode result = JSON.createObjectNode().put("total_count", items.size()).put("incomplete_results", false);
        result.set("items", items);
        return result;
    }
}
