/*
 * Talks to an Atlassian Stash server over its REST 1.0 API to list projects as aggregates, list
 * repositories of a user or project, fetch raw file contents and list files and folders at a path.
 * Every request goes through get, which opens a GET connection, adds Basic auth from SCMAuth and
 * rejects any status other than 200; getJSONObject then reads the body in the charset from the
 * content-type header and disconnects. Paged endpoints are walked using the isLastPage and start
 * fields of each response. Complete file lists are fetched once per URL-plus-ref and kept in
 * fileLists, which listFiles and listFolders then filter through StashFileListParser.
 */
package com.obbevia.scm.connectors;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.net.MediaType;
import com.google.common.net.UrlEscapers;
import com.obbevia.scm.core.SCMAggregate;
import com.obbevia.scm.core.SCMAuth;
import com.obbevia.scm.core.SCMPermissions;
import com.obbevia.scm.core.SCMRepository;
import com.obbevia.scm.core.SCMTarget;
import com.obbevia.scm.core.SCMType;
import com.obbevia.scm.core.SCMWebhook;
import com.obbevia.scm.core.TargetType;
import com.obbevia.scm.core.WebhookEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Stash (Atlassian) connector that uses REST API 1.0.
 *
 */
public final class StashConnector implements SCMConnector {

    /**
     * Capabilities reported by getFeatures; the search, webhook and permission operations below
     * throw UnsupportedOperationException.
     */
    private static final ImmutableSet<SCMFeature> FEATURES = ImmutableSet.of(
            SCMFeature.LIST_REPOSITORIES,
            SCMFeature.PULL_INDIVIDUAL_FILES,
            SCMFeature.AGGREGATORS,
            SCMFeature.LIST_FILES
    );
    private static final Logger LOGGER = LoggerFactory.getLogger(StashConnector.class.getName());
    /**
     * Base server URL without a trailing slash, so appending paths that begin with / yields a
     * single separator.
     */
    private final String endpointUrl;
    /**
     * Complete file lists keyed by the files URL including any ?at= ref, filled by
     * getOrGenerateFileList and shared by listFiles and listFolders; entries are added but not
     * removed by this class, so a repeated call for the same URL returns the stored list without a
     * new request.
     */
    private final Map<String, List<String>> fileLists = Maps.newHashMap();

    public StashConnector(final String endpointUrl){
    
        // Strip a trailing slash
        this.endpointUrl = endpointUrl.replaceFirst("/$", "");

    }
    
    @Override
    public String getConnectorDescription() {
        return "Atlassian Stash Connector";
    }

    @Override
    public SCMType getConnectorType() {
        return SCMType.STASH;
    }

    @Override
    public List<SCMAggregate> listAggregates(final SCMAuth auth, final SCMTarget target) throws IOException {
        // The target argument is not used, so every project visible to the credentials is
        // returned.
        final List<SCMAggregate> list = new ArrayList<>();
        for (StashProject project : listProjects(auth)) {
            list.add(toAggregate(project));
        }
        return list;
    }

    @Override
    public List<SCMRepository> listRepositories(final SCMAuth auth, final SCMTarget target) throws IOException {
        final String url;
        // INDIVIDUAL targets address a user's personal project, which Stash names with a ~ prefix;
        // COLLECTION targets are looked up by display name to get the project key.
        switch (target.getType()) {
            case INDIVIDUAL:
                // A single request with limit=2000 is made; no further pages are requested here.
                url = String.format(endpointUrl + "/rest/api/1.0/projects/~%s/repos?limit=2000", target.getName());
                break;
            case COLLECTION:
                // This lists all projects first, so one COLLECTION call costs one request per
                // project page plus the repository request.
                final StashProject project = findProjectByName(target.getName(), listProjects(auth));
                if (project == null) {
                    throw new IllegalArgumentException("Could not find a project with the name " + target.getName());
                } else {
                    url = String.format(endpointUrl + "/rest/api/1.0/projects/%s/repos?limit=2000", project.get("slug"));
                }
                break;
            default:
                throw new IllegalArgumentException("Target type must be INDIVIDUAL or COLLECTION");
        }
        List<SCMRepository> list = new ArrayList<>();
        try{
            final JSONObject resp = getJSONObject(get(url, auth));
            final JSONArray values = resp.getJSONArray("values");
            for(int i = 0; i < values.length(); i++) {
                final JSONObject obj = values.getJSONObject(i);
                // Only repositories whose state is AVAILABLE are returned; others are skipped
                // without logging.
                if("AVAILABLE".equals(obj.getString("state"))) {
                    final SCMRepository.Builder builder = new SCMRepository.Builder()
                            .withFullName(obj.getString("name"))
                            .withIsPrivate(!obj.getBoolean("public"))
                            .withName(obj.getString("name"))
                            .withId(Integer.toString(obj.getInt("id")));
                    // ssh links are kept as-is and http(s) links have user info stripped, falling
                    // back to the raw link when it cannot be parsed.
                    final JSONArray cloneLinks = obj.getJSONObject("links").getJSONArray("clone");
                    for (int x = 0; x < cloneLinks.length(); x++) {
                        String cloneUrl = cloneLinks.getJSONObject(x).getString("href");
                        if (cloneUrl.startsWith("ssh")) {
                            builder.withUrl("ssh", cloneUrl);
                        } else if (cloneUrl.startsWith("http")) {
                            String cleanUrl = cloneUrl;
                            try {
                                cleanUrl = stripUserInfo(cloneUrl);
                            } catch (Exception ex) {
                                LOGGER.info("Couldn't parse " + cloneUrl + ", ignoring: " + ex.getMessage());
                            }
                            builder.withUrl("http", cleanUrl);
                        }
                    }
                    list.add(builder.build());
                }
            }
        } catch(IOException ex) {
            // Logged at debug with the stack trace and at error with just the message, then
            // rethrown unchanged.
            LOGGER.debug("Unable to communicate with {}", url, ex);
            LOGGER.error("Unable to communicate with Stash at URL \"{}\" because {}", url, ex.getMessage());
            throw ex;
        }
        return list;
    }

    @Override
    public ImmutableSet<SCMFeature> getFeatures() {
        return FEATURES;
    }

    @Override
    public InputStream getFile(final SCMAuth auth, final SCMTarget target, final String repoName, final String path) throws IOException {
        // A null ref means no at parameter is sent.
        return getFile(auth, target, repoName, path, null);
    }

    @Override
    public InputStream getFile(final SCMAuth auth, final SCMTarget target, final String repoName, String path, final String ref) throws IOException {
        // A leading slash is ensured so the path can be appended directly after browse.
        if (!path.startsWith("/")) {
          path = "/" + path;
        }
        // Each segment is percent-escaped on its own and rejoined with /, so separators survive:
        // "/my dir/a#b.txt" becomes "/my%20dir/a%23b.txt".
        path = Joiner.on('/').join(Iterables.transform(Splitter.on('/').split(path), UrlEscapers.urlPathSegmentEscaper().asFunction()));
        final String targetName = target.getName();
        String url;
        // A ~ anywhere in the target name selects the users/ form with every ~ removed, e.g.
        // "~dev" gives users/dev; otherwise the name is used as a project key. This is the browse
        // URL with ?raw, not a /rest/api path.
        if (targetName.contains("~")) {
            url = String.format("%s/users/%s/repos/%s/browse%s?raw", endpointUrl, targetName.replace("~", ""), repoName, path);
        } else {
            url = String.format("%s/projects/%s/repos/%s/browse%s?raw", endpointUrl, targetName, repoName, path);
        }
        if (ref != null) {
            // & is used because ?raw already opened the query string.
            url = url + "&at=" + ref;
        }
        try {
            final HttpURLConnection conn = get(url, auth);
            final ByteArrayInputStream result;
            // The whole body is copied into memory so the connection can be closed before
            // returning; callers get a stream that needs no network cleanup.
            try (InputStream stream = conn.getInputStream()) {
                result = new ByteArrayInputStream(ByteStreams.toByteArray(stream));
            }
            conn.disconnect();
            return result;
        } catch (IOException ex) {
            // logIOE itself throws, so this throw only lets the compiler see the method end here.
            throw logIOE(url, ex);
        }
    }

    @Override
    public List<String> listFiles(final SCMAuth auth, final SCMTarget target, final String repoName, String path, final String ref) throws IOException {
        // The leading slash is added here and stripped again by StashFileListParser, so "src",
        // "/src" and "/src/" all name the same folder.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        final String targetName = target.getName();
        final String url;
        if (targetName.contains("~")) {
            url = String.format("%s/rest/api/1.0/users/%s/repos/%s/files", endpointUrl, targetName.replace("~", ""), repoName);
        } else {
            url = String.format("%s/rest/api/1.0/projects/%s/repos/%s/files", endpointUrl, targetName, repoName);
        }
        // The cache key includes ?at=ref, so each ref gets its own cached list; the full
        // repository list is fetched even when only one folder is wanted.
        final List<String> files = getOrGenerateFileList(ref == null ? url : url + "?at=" + ref, auth);
        return StashFileListParser.listFiles(files, path);
    }

    @Override
    public List<String> listFolders(final SCMAuth auth, final SCMTarget target, final String repoName, String path, final String ref) throws IOException {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        final String targetName = target.getName();
        final String url;
        if (targetName.contains("~")) {
            url = String.format("%s/rest/api/1.0/users/%s/repos/%s/files", endpointUrl, targetName.replace("~", ""), repoName);
        } else {
            url = String.format("%s/rest/api/1.0/projects/%s/repos/%s/files", endpointUrl, targetName, repoName);
        }
        // Shares the cache with listFiles, so listing files and then folders at the same ref costs
        // one set of requests.
        final List<String> files = getOrGenerateFileList(ref == null ? url : url + "?at=" + ref, auth);
        return StashFileListParser.listFolders(files, path);
    }
    
    @Override
    public SCMRepository getRepo(SCMAuth auth, SCMTarget target, String repoName) throws IOException {
        final String targetName = target.getName();
        final String url;
        // An INDIVIDUAL target uses the users/ path even when its name has no ~.
        if (targetName.contains("~") || target.getType() == TargetType.INDIVIDUAL) {
            url = String.format("%s/rest/api/1.0/users/%s/repos/%s", endpointUrl, targetName.replace("~", ""), repoName);
        } else {
            url = String.format("%s/rest/api/1.0/projects/%s/repos/%s", endpointUrl, targetName, repoName);
        }
        final JSONObject resp = getJSONObject(get(url, auth));
        final SCMRepository.Builder builder = new SCMRepository.Builder();
        // The repository slug becomes the name and its display name the full name; id is read as a
        // long.
        builder.withId(Long.toString(resp.getLong("id")))
            .withName(resp.getString("slug"))
            .withFullName(resp.getString("name"));
        for(Map.Entry<String, String> entry : getLinks(resp).entrySet()) {
            builder.withUrl(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
    
    @Override
    public List<String> searchByName(final SCMAuth auth, final SCMTarget target, final String repoName, final String filename) throws IOException {
        throw new UnsupportedOperationException("Stash does not support search operations.");
    }

    @Override
    public List<String> searchByExtension(final SCMAuth auth, final SCMTarget target, final String repoName, final String extension) throws IOException {
        throw new UnsupportedOperationException("Stash does not support search operations.");
    }
    
    @Override
    public SCMWebhook createWebhook(final SCMAuth auth, final SCMTarget target, final String repoName, final URI payloadUrl, final String secret, final Set<WebhookEvent> events) throws IOException {
        throw new UnsupportedOperationException("Stash does not support webhook operations.");
    }

    @Override
    public void deleteWebhook(final SCMAuth auth, final SCMTarget target, final String repoName, String id) throws IOException {
        throw new UnsupportedOperationException("Stash does not support webhook operations.");
    }
    
    @Override
    public SCMPermissions validateSCMPermissions(SCMAuth auth, List<SCMTarget> targets) throws IOException {
        throw new UnsupportedOperationException("Stash does not support validate permissions operations currently.");
    }
    
    /**
     * Builds a scheme-to-URL map from links.clone with only ssh and http keys; a later link of the
     * same scheme replaces an earlier one. HTTP links lose any user:password part, and if parsing
     * fails the raw link is kept and an info line logged.
     */
    private Map<String, String> getLinks(JSONObject obj) {
        final Map<String, String> links = Maps.newHashMap();
        final JSONArray cloneLinks = obj.getJSONObject("links").getJSONArray("clone");
        for (int x = 0; x < cloneLinks.length(); x++) {
            final String cloneUrl = cloneLinks.getJSONObject(x).getString("href");
            if (cloneUrl.startsWith("ssh")) {
                links.put("ssh", cloneUrl);
            } else if (cloneUrl.startsWith("http")) {
                String cleanUrl = cloneUrl;
                try {
                    cleanUrl = stripUserInfo(cloneUrl);
                } catch (Exception ex) {
                    LOGGER.info("Couldn't parse " + cloneUrl + ", ignoring: " + ex.getMessage());
                }
                links.put("http", cleanUrl);
            }
        }
        return links;
    }

    // Fetches the full paged file list of a repository once and caches it per endpoint (with its ref).
    private List<String> getOrGenerateFileList(final String endpoint, final SCMAuth auth) throws IOException {
        List<String> files = fileLists.get(endpoint);
        if (files != null) {
            return files;
        }
        files = new ArrayList<>();
        boolean isLast = false;
        int start = 0;
        final int limit = 100;
        while (!isLast) {
            // Paging parameters are joined with & when the endpoint already carries ?at=ref, else
            // with ?: ".../files?at=dev" becomes ".../files?at=dev&limit=100&start=0".
            final String callEndpoint = String.format("%s%slimit=%s&start=%s",endpoint, endpoint.contains("?") ? "&" : "?", limit, start);
            try {
                final JSONObject resp = getJSONObject(get(callEndpoint, auth));
                final JSONArray values = resp.getJSONArray("values");
                for(int i = 0; i < values.length(); i++) {
                    files.add(values.getString(i));
                }
                isLast = resp.getBoolean("isLastPage");
                // The next start is the server's reported start plus the values received, e.g.
                // start 100 with 100 values gives 200; isLastPage true ends the loop.
                start = resp.getInt("start") + values.length();
            } catch (IOException ex) {
                throw logIOE(callEndpoint, ex);
            }            
        }
        // Stored only after all pages load, so a failure part way through caches nothing and the
        // next call starts over.
        fileLists.put(endpoint, files);
        return files;
    }

    /**
     * Remove username and password from URLs.
     *
     * @param url Input
     * @return SanitizedString
     * @throws MalformedURLException 
     */
    private String stripUserInfo(final String url) throws MalformedURLException {
        final URL parsedUrl = new URL(url);
        String stripped = parsedUrl.getProtocol() + "://" + parsedUrl.getHost();
        if(parsedUrl.getPort() != -1) {
            stripped +=  ":" + parsedUrl.getPort();
        }
        stripped +=  parsedUrl.getPath();
        if(parsedUrl.getQuery() != null) {
            stripped += "?" + parsedUrl.getQuery();
        }
        if(parsedUrl.getRef() != null) {
            stripped += "#" + parsedUrl.getRef();
        }
        return stripped;
    }

    private SCMAggregate toAggregate(final StashProject project) {
        // Aggregates are always marked non-admin; id and name come from the strings listProjects
        // stored.
        return new SCMAggregate.Builder()
                .withId(project.get("id"))
                .withName(project.get("name"))
                .withAdmin(false)
                .build();
    }
    
    /**
     * Exact, case-sensitive match on display name; the first match wins and null is returned when
     * none matches.
     */
    private StashProject findProjectByName(final String name, final List<StashProject> projects) {
        StashProject project = null;
        for(StashProject p: projects) {
            if(p.get("name").equals(name)) {
                project = p;
                break;
            }
        }
        return project;
    }
    
    private List<StashProject> listProjects(final SCMAuth auth) throws IOException {
        final List<StashProject> list = new ArrayList<>();
        final String url = endpointUrl + "/rest/api/1.0/projects";
        boolean isLast = false;
        int start = 0;
        try{
            while (!isLast) {
                // The first page omits start; later pages pass the start computed from the
                // previous response and use the server's default page size.
                final JSONObject resp = getJSONObject(get(start == 0 ? url : url + "?start=" + start, auth));
                final JSONArray values = resp.getJSONArray("values");
                for(int i = 0; i < values.length(); i++) {
                    final JSONObject obj = values.getJSONObject(i);
                    final StashProject project = new StashProject();
                    project.put("id", Integer.toString(obj.getInt("id")));
                    project.put("name", obj.getString("name"));
                    // The project key is stored under slug; listRepositories uses it to build the
                    // repos URL.
                    project.put("slug", obj.getString("key"));
                    list.add(project);
                }
                isLast = resp.getBoolean("isLastPage");
                start = resp.getInt("start") + values.length();
            }
        } catch(IOException ex) {
            // Errors are logged against the base projects URL, not the page URL that failed.
            throw logIOE(url, ex);
        }
        return list;
    }

    @Nonnull
    private HttpURLConnection get(@Nonnull String url, @Nullable SCMAuth auth) throws IOException {
        // Any status other than 200 becomes an IOException carrying the code and message, after
        // disconnecting, so callers receive only connections with a 200 response ready to read.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        addAuth(conn, auth);
        int responseCode = conn.getResponseCode();
        if (responseCode != 200) {
            final IOException ex = new IOException(String.format("Could not get URL \"%s\", server returned %s (%s)", url, responseCode, conn.getResponseMessage()));
            conn.disconnect();
            throw ex;
        }
        return conn;
    }

    @Nonnull
    private Charset getCharset(@Nonnull HttpURLConnection conn) {
        final Charset result;
        // Uses the charset parameter of Content-Type, e.g. "application/json;charset=UTF-8" gives
        // UTF-8; with no header or no charset parameter the JVM default is used.
        String contentTypeHeader = conn.getHeaderField("content-type");
        if (StringUtils.isNotEmpty(contentTypeHeader)) {
            MediaType contentType = MediaType.parse(contentTypeHeader);
            result = contentType.charset().or(Charset.defaultCharset());
        } else {
            result = Charset.defaultCharset();
        }
        return result;
    }

    @Nonnull
    private JSONObject getJSONObject(@Nonnull HttpURLConnection conn) throws IOException{
        final JSONObject result;
        try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), getCharset(conn))) {
            // The reader is closed before disconnect, so the body is fully consumed first.
            result = new JSONObject(new JSONTokener(reader));
        }
        conn.disconnect();
        return result;
    }

    @Nonnull
    private HttpURLConnection addAuth(@Nonnull HttpURLConnection conn, @Nullable SCMAuth auth) {
        if(auth == null) {
            return conn;
        }
        String username = auth.getUsername();
        // Basic auth is sent only when a username is set; otherwise the request carries no
        // credentials. getBytes uses the platform default charset.
        if (StringUtils.isNotEmpty(username)) {
            conn.setRequestProperty("Authorization", String.format("Basic %s",
                Base64.encodeBase64String(String.format("%s:%s", username, auth.getPassword()).getBytes())));
        }
        return conn;
    }

    /**
     * Always throws the given exception after logging; the IOException return type lets callers
     * write throw logIOE(...) so the compiler sees the branch end.
     */
    private static IOException logIOE(String url, IOException ex) throws IOException {
        LOGGER.debug("Kaboom URL={}", url, ex);
        LOGGER.error("Unable to communicate with Stash at URL \"{}\" because {}", url, ex.getMessage());
        throw ex;
    }

    /**
     * Holds the id, name and slug strings that listProjects copies from each project JSON entry.
     */
    private class StashProject extends HashMap<String, String> {
    }
}
