/*
 * Implements the generic SCM connector contract against the GitHub REST API through the kohsuke
 * GitHub client, for both the public service and an endpoint given in the constructor. Every
 * public operation first builds a fresh client with gh(), which applies the endpoint, the caller's
 * OAuth token, a rate-limit handler that fails at once, and either a custom HTTP connector or the
 * proxy. Results are mapped into the core SCM types, with repositories converted by
 * fromGHRepository. Most operations catch any exception and rethrow an IOException whose text
 * comes from getMessage; getRepo, the two searches and the webhook methods let client exceptions
 * through unchanged. The enterprise subclass changes behaviour only through the customConnector()
 * hook.
 */
package com.obbevia.scm.connectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.kohsuke.github.GHContent;
import org.kohsuke.github.GHEvent;
import org.kohsuke.github.GHHook;
import org.kohsuke.github.GHMembership;
import org.kohsuke.github.GHMyself;
import org.kohsuke.github.GHOrganization;
import org.kohsuke.github.GHRepository;
import org.kohsuke.github.GitHub;
import org.kohsuke.github.GitHubBuilder;
import org.kohsuke.github.HttpConnector;
import org.kohsuke.github.PagedIterator;
import org.kohsuke.github.RateLimitHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubConnector implements SCMConnector {

  /**
   * Rate-limit handler that turns a limit error into an ApiRateLimitException at once, so calls
   * fail instead of blocking.
   */
  private static class CustomRateLimitHandler extends RateLimitHandler {
    /**
     * The exception is unchecked, so it passes through onError's IOException signature; methods
     * with a catch-all block still rewrap it as an IOException built by getMessage.
     */
    public void onError(IOException cause, HttpURLConnection uc) throws IOException {
      throw new ApiRateLimitException(cause.getMessage());
    }
  }

  /**
   * A single stateless handler instance is shared by every client built in gh().
   */
  private static final CustomRateLimitHandler FAIL_FAST = new CustomRateLimitHandler();

  /**
   * The immutable set returned by getFeatures for every instance, the enterprise subclass
   * included.
   */
  private static final ImmutableSet<SCMFeature> FEATURES =
      ImmutableSet.of(
          SCMFeature.LIST_REPOSITORIES,
          SCMFeature.PULL_INDIVIDUAL_FILES,
          SCMFeature.AGGREGATORS,
          SCMFeature.LIST_FILES,
          SCMFeature.SEARCH,
          SCMFeature.API_LIMITS,
          SCMFeature.WEBHOOKS);

  /**
   * Shared JSON parser used only to read error bodies in getMessage.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Page size passed to the repository listing calls, so each request to the API returns up to 100
   * repositories.
   */
  private static final int DEFAULT_PAGE_SIZE = 100;

  private static final Logger LOGGER =
      LoggerFactory.getLogger(GithubConnector.class.getName());

  /**
   * Null means the client library's default endpoint; otherwise it always ends in "/api/v3" (see
   * the two-argument constructor).
   */
  private final String endpointUrl;

  /**
   * Package-private so the enterprise subclass's connector can open connections through it; null
   * means a direct connection.
   */
  final Proxy proxy;

  /** Create a connector that will connect to GitHub.com. */
  public GithubConnector() {
    endpointUrl = null;
    proxy = null;
  }

  /**
   * Public GitHub endpoint, with all traffic routed through the given proxy (or direct when it is
   * null).
   */
  public GithubConnector(Proxy proxy) {
    endpointUrl = null;
    this.proxy = proxy;
  }

  /**
   * Create a connector that will connect to GitHub Enterprise.
   *
   * @param url GitHub Enterprise endpoint URL.
   */
  public GithubConnector(String url) {
    this(url, null);
  }

  /**
   * Create a connector that will connect to GitHub Enterprise.
   *
   * @param url GitHub Enterprise endpoint URL.
   */
  public GithubConnector(String url, Proxy proxy) {
    // Normalises the endpoint: "base" and "base/" both become "base/api/v3", while "base/api/v3"
    // is kept as is. A null url throws NullPointerException here.
    if (!url.endsWith("/api/v3")) {
      url += url.endsWith("/") ? "" : "/";
      url += "api/v3";
    }

    this.endpointUrl = url;
    this.proxy = proxy;
  }

  @Override
  public ImmutableSet<SCMFeature> getFeatures() {
    return FEATURES;
  }

  @Override
  public String getConnectorDescription() {
    return "Connector for the Github (cloud) API.";
  }

  @Override
  public SCMType getConnectorType() {
    return SCMType.GITHUB;
  }

  /**
   * Builds one aggregate per organization of the authenticated user, with admin true only for an
   * active admin membership; the target argument is not read.
   */
  @Override
  public List<SCMAggregate> listAggregates(final SCMAuth auth, final SCMTarget target)
      throws IOException {
    try {
      final GitHub gh = gh(auth, FAIL_FAST);
      final GHMyself user = gh.getMyself();
      final List<SCMAggregate> groups = new ArrayList<>();

      // Admin rights are taken from the user's organization memberships: an active
      // membership with the "admin" role marks the organization as administered.
      //
      // If the membership lookup fails, fall back to checking the user's membership
      // in each organization individually.

      try {
        // Membership map keyed by organization login, so each organization below is matched in one
        // lookup instead of one request per organization.
        final Map<String, GHMembership> membershipMap = new HashMap<>();
        final Iterable<GHMembership> memberships = user.listOrgMemberships();

        for (GHMembership membership : memberships) {
          membershipMap.put(membership.getOrganization().getLogin(), membership);
        }

        // An organization with no entry in the membership map is reported as non-admin.
        for (GHOrganization org : gh.getMyOrganizations().values()) {
          boolean admin = false;
          final GHMembership membership = membershipMap.get(org.getLogin());

          if (membership != null) {
            admin = isActiveAdmin(membership);
          }

          groups.add(
              new SCMAggregate.Builder()
                  .withId(Integer.toString(org.getId()))
                  .withName(org.getLogin())
                  .withAdmin(admin)
                  .build());
        }
      } catch (Throwable ex) {
        // Fallback path when the bulk membership listing or the loop above throws: membership is
        // fetched per organization.
        for (Map.Entry<String, GHOrganization> entry : gh.getMyOrganizations().entrySet()) {
          GHOrganization org = entry.getValue();

          boolean admin;

          // A FileNotFoundException for one organization marks only that organization as non-admin
          // and does not stop the loop.
          try {
            admin = isActiveAdmin(user.getMembership(org));
          } catch (FileNotFoundException e) {
            admin = false;
          }

          groups.add(
              new SCMAggregate.Builder()
                  .withId(Integer.toString(org.getId()))
                  .withName(org.getLogin())
                  .withAdmin(admin)
                  .build());
        }
      }

      return groups;
    } catch (Exception ex) {
      throw new IOException(getMessage(ex));
    }
  }

  @Override
  public List<SCMRepository> listRepositories(SCMAuth auth, SCMTarget target) throws IOException {
    try {
      final GitHub gh = gh(auth, FAIL_FAST);
      final List<SCMRepository> repos = new ArrayList<>();
      // Without a target name, list the authenticated user's repositories
      final String targetName;
      if (target.getName() != null) {
        targetName = target.getName();
      } else {
        GHMyself myself = gh.getMyself();
        targetName = myself.getLogin();
      }

      final Iterable<GHRepository> repoIter;
      // COLLECTION targets list the organization named by the target itself, not the resolved
      // targetName; every other type lists the user's repositories.
      if (target.getType() == TargetType.COLLECTION) {
        repoIter = gh.getOrganization(target.getName()).listRepositories(DEFAULT_PAGE_SIZE);

      } else {
        repoIter = gh.getUser(targetName).listRepositories(DEFAULT_PAGE_SIZE);
      }
      // Only repositories whose owner login equals targetName are kept and converted; each
      // conversion may cost an extra request (see fromGHRepository).
      for (GHRepository repo : repoIter) {
        if (targetName.equals(repo.getOwnerName())) {
          repos.add(fromGHRepository(gh, repo));
        }
      }

      return repos;
    } catch (Exception ex) {
      throw new IOException(getMessage(ex));
    }
  }

  @Override
  public InputStream getFile(SCMAuth auth, SCMTarget target, String repoId, String file)
      throws IOException {
    return getFile(auth, target, repoId, file, null);
  }

  @Override
  public InputStream getFile(
      SCMAuth auth, SCMTarget target, String repoId, String file, String version)
      throws IOException {
    try {
      final GitHub gh = gh(auth, FAIL_FAST);
      final GHRepository repo = gh.getRepository(target.getName() + "/" + repoId);

      // With no version, the repository's default branch is read.
      if (version == null) {
        version = repo.getMasterBranch();
      }

      final GHContent content = repo.getFileContent(file, version);
      final byte[] bytes;

      // Base64 content is decoded from the metadata already fetched; any other encoding is read
      // through the content stream, which try-with-resources closes.
      if (content.getEncoding().equalsIgnoreCase("base64")) {
        bytes = Base64.decodeBase64(content.getEncodedContent());

      } else {
        try (final InputStream stream = content.read()) {
          bytes = ByteStreams.toByteArray(stream);
        }
      }

      // The whole file is held in memory, so the returned stream needs no open connection.
      return new ByteArrayInputStream(bytes);

    } catch (Exception ex) {
      throw new IOException(getMessage(ex));
    }
  }

  @Override
  public List<String> listFiles(
      SCMAuth auth, SCMTarget target, String repoId, String dir, String version)
      throws IOException {
    try {
      // Removes one leading slash, since content paths are relative to the repository root:
      // "/src/main" becomes "src/main" and "" stays "".
      dir = dir.replaceAll("^/", "");

      final List<String> files = Lists.newArrayList();
      final GitHub gh = gh(auth, FAIL_FAST);
      final GHRepository repo = gh.getRepository(target.getName() + "/" + repoId);
      final List<GHContent> content = repo.getDirectoryContent(dir, version);

      // Only file entries are kept, as bare names without the directory prefix; a null version is
      // handed to the client unchanged.
      for (GHContent c : content) {
        if (c.isFile()) {
          files.add(c.getName());
        }
      }

      return files;

    } catch (Exception ex) {
      throw new IOException(getMessage(ex));
    }
  }

  @Override
  public List<String> listFolders(
      SCMAuth auth, SCMTarget target, String repoId, String dir, String version)
      throws IOException {
    try {
      dir = dir.replaceAll("^/", "");

      final List<String> folders = Lists.newArrayList();
      final GitHub gh = gh(auth, FAIL_FAST);
      final GHRepository repo = gh.getRepository(target.getName() + "/" + repoId);
      final List<GHContent> content = repo.getDirectoryContent(dir, version);

      // Same traversal as listFiles, but keeps only directory entries.
      for (GHContent c : content) {
        if (c.isDirectory()) {
          folders.add(c.getName());
        }
      }

      return folders;

    } catch (Exception ex) {
      throw new IOException(getMessage(ex));
    }
  }

  @Override
  public SCMRepository getRepo(SCMAuth auth, SCMTarget target, String repoId) throws IOException {
    // Unlike the listing methods, failures here are not rewrapped through getMessage.
    final GitHub gh = gh(auth, FAIL_FAST);
    return fromGHRepository(gh, gh.getRepository(target.getName() + "/" + repoId));
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<String> searchByName(
      SCMAuth auth, SCMTarget target, String repoId, String filePattern) throws IOException {
    final GitHub gh = gh(auth, FAIL_FAST);
    final List<String> results = Lists.newArrayList();

    // Code search restricted to one repository ("target/repoId") and to path matches on the given
    // file name; the iterator fetches result pages lazily.
    PagedIterator<GHContent> iterator =
        gh.searchContent()
            .repo(target.getName() + "/" + repoId)
            .in("path")
            .filename(filePattern)
            .list()
            .iterator();

    while (iterator.hasNext()) {
      final GHContent content = iterator.next();

      // Search matches can be loose, so only entries whose name equals the pattern, ignoring case,
      // are returned, as full paths: pattern "pom.xml" keeps "app/pom.xml".
      if (content.getName().equalsIgnoreCase(filePattern)) {
        results.add(content.getPath());
      }
    }

    return results;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<String> searchByExtension(
      SCMAuth auth, SCMTarget target, String repoId, String extension) throws IOException {
    final GitHub gh = gh(auth, FAIL_FAST);
    final List<String> results = Lists.newArrayList();

    PagedIterator<GHContent> iterator =
        gh.searchContent()
            .repo(target.getName() + "/" + repoId)
            .in("path")
            .extension(extension)
            .list()
            .iterator();

    while (iterator.hasNext()) {
      final GHContent content = iterator.next();

      // Keeps entries whose name ends with the extension string, compared case-sensitively.
      if (content.getName().endsWith(extension)) {
        results.add(content.getPath());
      }
    }

    return results;
  }

  @Override
  public SCMWebhook createWebhook(
      SCMAuth auth,
      SCMTarget target,
      String repoUrl,
      URI payloadUrl,
      String secret,
      Set<WebhookEvent> events)
      throws IOException {
    final GitHub gh = gh(auth, FAIL_FAST);

    // Hook settings for a JSON-payload web hook; ImmutableMap rejects null values, so payloadUrl
    // and secret must be non-null.
    final Map<String, String> config =
        ImmutableMap.<String, String>builder()
            .put("url", payloadUrl.toString())
            .put("content_type", "json")
            .put("secret", secret)
            .build();
    final Set<GHEvent> ghEvents = convertEvents(events);
    final GHHook hook;
    // COLLECTION targets get an organization hook; INDIVIDUAL targets get a hook on repository
    // "target/repoUrl"; any other type throws. Each hook is created active.
    if (target.getType() == TargetType.COLLECTION) {
      final GHOrganization org = gh.getOrganization(target.getName());

      hook = org.createHook("web", config, ghEvents, true);
    } else if (target.getType() == TargetType.INDIVIDUAL) {
      if (repoUrl == null) {
        throw new IllegalArgumentException("repoUrl required for repo-level webhooks");
      }
      final GHRepository repository = gh.getRepository(target.getName() + "/" + repoUrl);

      hook = repository.createHook("web", config, ghEvents, true);
    } else {
      throw new RuntimeException("could not handle target type: " + target.getType());
    }

    // The returned webhook echoes the caller's events and payload URL, with the id assigned by
    // GitHub.
    return new SCMWebhook(String.valueOf(hook.getId()), payloadUrl, events, true);
  }

  @Override
  public void deleteWebhook(SCMAuth auth, SCMTarget target, String repoUrl, String id)
      throws IOException {
    // Parsed before any network call, so a non-numeric id fails with NumberFormatException without
    // contacting GitHub.
    final int webhookId = Integer.parseInt(id);
    final GitHub gh = gh(auth, FAIL_FAST);
    final GHHook hook;
    if (target.getType() == TargetType.COLLECTION) {
      final GHOrganization org = gh.getOrganization(target.getName());

      hook = org.getHook(webhookId);
    } else if (target.getType() == TargetType.INDIVIDUAL) {
      if (repoUrl == null) {
        throw new IllegalArgumentException("repoUrl required for repo-level webhooks");
      }
      final GHRepository repository = gh.getRepository(target.getName() + "/" + repoUrl);

      hook = repository.getHook(webhookId);
    } else {
      throw new RuntimeException("could not handle target type: " + target.getType());
    }

    // Hook lookup follows the same target-type rules as createWebhook.
    hook.delete();
  }

  /** {@inheritDoc} */
  @Override
  public SCMPermissions validateSCMPermissions(SCMAuth auth, List<SCMTarget> targets)
      throws IOException {

    final SCMPermissions.Builder permissionBuilder = new SCMPermissions.Builder();

    // Get endpoint for base connectivity testing (/user/)
    final GitHub gh = gh(auth, FAIL_FAST);
    final GHMyself currentUser = gh.getMyself();
    final URL gitHubUrl = currentUser.getUrl();

    // Request for HEAD request returns an X-OAuth-Scopes header
    // Permissions are set based on the scopes of the API token.
    final HttpURLConnection connection = gh.getConnector().connect(gitHubUrl);

    // The HEAD request goes to the authenticated user's own URL; reading the header below sends
    // it. The X-OAuth-Scopes value is split on commas with blanks dropped: "repo, read:org" gives
    // {"repo", "read:org"}, and a missing header gives an empty set with no permissions granted.
    connection.setRequestMethod("HEAD");
    connection.setRequestProperty("Authorization", "token " + auth.getAuthToken());

    // This returns {@code Set<String>} of all the granted scopes
    // Note: This also returns scopes from Oauth Application access and Personal Access Token
    // Found at: https://github.com/settings/tokens
    final Set<String> clientAuthScopes =
        Sets.newHashSet(
            Splitter.on(",")
                .trimResults()
                .omitEmptyStrings()
                .split(Strings.nullToEmpty(connection.getHeaderField("X-OAuth-Scopes"))));

    // All available scopes could be found at:
    // https://developer.github.com/v3/oauth/#scopes

    // The "repo_deployment" scope Grants access to deployment statuses for public and
    // private repositories. This allows you to publish and manage environments without
    // access to source code.
    if (clientAuthScopes.contains("repo_deployment")) {
      permissionBuilder.withDeployments(true);
    }

    // The "repo:status" grants access to the commit status for private and public
    // repositories. This scope is only necessary to grant other users or this app access
    // to private repository commit statuses without granting access to the code. The
    // "repo" scope also grants permission to read and write commit statuses for private
    // repositories and organizations.
    if (clientAuthScopes.contains("repo:status")) {
      permissionBuilder.withCommits(true);
    }

    // The "read:org" Read-only access to organization, teams, and membership.
    if (clientAuthScopes.contains("read:org")) {
      permissionBuilder.withOrgTeam(true);
    }

    // The "admin:repo_hook" can read, write, and ping repository hooks. This scope
    // is only necessary to grant other users or this app access to private repository
    // hooks without granting access to the code.
    if (clientAuthScopes.contains("admin:repo_hook")) {
      permissionBuilder.withRepoWebhooks(true);
    }

    // The "admin:org_hook" can read, write, and ping organization hooks.
    if (clientAuthScopes.contains("admin:org_hook")) {
      permissionBuilder.withOrgWebhooks(true);
    }

    // The "repo" scope grants full access to private repositories.
    if (clientAuthScopes.contains("repo")) {
      // "repo" implies the narrower deployment and commit-status grants, so those flags are set
      // even when their own scopes are absent.
      permissionBuilder.withPrivateRepoAccess(true);
      permissionBuilder.withDeployments(true);
      permissionBuilder.withCommits(true);
    }

    // Aggregate listing is called with a null target, which it does not read; its failure leaves
    // the permissions without aggregates.
    try {
      permissionBuilder.addAggregates(listAggregates(auth, null));
    } catch (IOException skip) {
      // Nonfatal.
    }

    return permissionBuilder.build();
  }

  /**
   * Converts a client repository into an SCMRepository. When GitHub reports no language, the
   * repository is fetched again by "owner/name" and the language of its source repository is used
   * if present.
   */
  private SCMRepository fromGHRepository(GitHub gh, GHRepository repo) throws IOException {
    String language = repo.getLanguage();

    if (language == null || language.isEmpty()) {
      try {
        // A failed lookup is only logged, leaving the language null or empty; other fields are
        // still filled from the original object.
        GHRepository r =
            gh.getRepository(String.format("%s/%s", repo.getOwnerName(), repo.getName()));
        GHRepository source = r.getSource();

        if (source != null) {
          language = source.getLanguage();
        }

      } catch (IOException ex) {
        LOGGER.warn("Could not fetch source repo for " + repo.getFullName() + ": " + ex.getMessage());
      }
    }

    return new SCMRepository.Builder()
        .withId(Integer.toString(repo.getId()))
        .withFullName(repo.getFullName())
        .withLanguage(language)
        .withName(repo.getName())
        .withDescription(repo.getDescription())
        .withPrimaryBranch(repo.getMasterBranch())
        .withUrl("svn", repo.getSvnUrl())
        .withUrl("http", repo.getSvnUrl())
        .withUrl("ssh", repo.getSshUrl())
        .withIsPrivate(repo.isPrivate())
        .withCreatedAt(repo.getCreatedAt())
        .withUpdatedAt(repo.getUpdatedAt())
        .withPushedAt(repo.getPushedAt())
        .withForks(repo.getForks())
        .withAdmin(repo.hasAdminAccess())
        .withWatchers(repo.getWatchers())
        .build();
  }

  /**
   * Return the GitHub object.
   *
   * @param auth SCMAuth
   * @param rateLimitHandler handler for rate limit errors
   * @return GitHub
   */
  private GitHub gh(SCMAuth auth, RateLimitHandler rateLimitHandler) throws IOException {
    // Each call builds a new client, so no connection state is shared between operations.
    final GitHubBuilder builder = new GitHubBuilder().withRateLimitHandler(rateLimitHandler);

    if (endpointUrl != null) {
      builder.withEndpoint(endpointUrl);
    }

    if (auth != null) {
      builder.withOAuthToken(auth.getAuthToken());
    }

    // A connector from customConnector() takes precedence and the proxy is then not given to the
    // builder; the enterprise connector applies the proxy itself. The base class returns null, so
    // its clients use withProxy when a proxy is set.
    final HttpConnector customConnector = customConnector();

    if (customConnector != null) {
      builder.withConnector(customConnector);
    } else if (proxy != null) {
      builder.withProxy(proxy);
    }

    return builder.build();
  }

  /**
   * Turns an exception into a user-facing message: FileNotFoundException gets a "File not found: "
   * prefix, and other messages are parsed as a JSON error body.
   */
  private String getMessage(Exception ex) {
    if (ex instanceof FileNotFoundException) {
      return "File not found: " + ex.getMessage();
    }

    // Error messages may carry a JSON body with a "message" field
    final String msg = "An unknown error occurred when connecting to Github.";
    final String exMessage = ex.getMessage();

    try {
      // A message that is not JSON makes readTree fail; the failure is caught below and the
      // generic text returned.
      JsonNode json = MAPPER.readTree(exMessage);
      // path() never returns null; a missing or non-text "message" yields null and the generic
      // text. For {"message":"Not Found"} the result is "Not Found".
      String err = json.path("message").textValue();

      return err != null ? err : msg;

    } catch (IOException | IllegalArgumentException e) {
      LOGGER.warn("Unable to deserialize error message: <<{}>>", exMessage, e);
      return msg;
    }
  }

  /**
   * Both an admin role and an active state are required, so a pending admin invitation counts as
   * non-admin.
   */
  private static boolean isActiveAdmin(GHMembership membership) {
    return membership.getRole() == GHMembership.Role.ADMIN
        && membership.getState() == GHMembership.State.ACTIVE;
  }

  /**
   * Maps the generic events onto GitHub events; only PUSH and REPOSITORY are supported, any other
   * event throws, and an empty input gives an empty set.
   */
  private Set<GHEvent> convertEvents(Collection<WebhookEvent> events) {
    final Set<GHEvent> githubEvents = EnumSet.noneOf(GHEvent.class);

    for (WebhookEvent event : events) {
      if (event == WebhookEvent.PUSH) {
        githubEvents.add(GHEvent.PUSH);

      } else if (event == WebhookEvent.REPOSITORY) {
        githubEvents.add(GHEvent.REPOSITORY);

      } else {
        throw new RuntimeException("cannot convert event: " + event);
      }
    }

    return githubEvents;
  }

  /**
   * Hook for subclasses to supply their own HTTP connector; null tells gh() to use the default
   * connector and the proxy.
   */
  HttpConnector customConnector() {
    return null;
  }
}
