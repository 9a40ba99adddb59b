/*
 * Exercises the GitHub connectors end to end against a GithubStub HTTP server on a local port. The
 * server serves the git repositories that GitRepos builds under a temporary root and reads tokens,
 * organisations and repositories from a github.json file written there. start() builds all of this
 * once, before any test, and every test shares the one GITHUBENTERPRISE connector aimed at that
 * endpoint; stop() shuts the server down after the last test. The tests cover connector creation,
 * aggregates, listing, repository details, file access, search, webhooks, permissions, and
 * failures for a spent rate limit or an unknown token.
 */
package com.obbevia.scm.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Ordering;
import com.obbevia.scm.core.SCMAggregate;
import com.obbevia.scm.core.SCMAuth;
import com.obbevia.scm.core.SCMPermissions;
import com.obbevia.scm.core.SCMRepository;
import com.obbevia.scm.core.SCMTarget;
import com.obbevia.scm.core.SCMType;
import com.obbevia.scm.core.SCMWebhook;
import com.obbevia.scm.core.TargetType;
import com.obbevia.scm.core.WebhookEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GithubStub;

class GithubConnectorTest {

    /**
     * The token most tests call with; in github.json it carries the repo, read:org and
     * admin:org_hook scopes.
     */
    private static final SCMAuth JANE = new SCMAuth("t-jane");
    private static final SCMTarget ACME = new SCMTarget(TargetType.COLLECTION, "acme");

    @TempDir
    static Path root;
    static GithubStub stub;
    static String endpoint;
    static SCMConnector connector;

    @BeforeAll
    static void start() throws Exception {
        // The feature branch starts from main, so it holds App.java as well as Feature.java and
        // has its own README.md text; the file and listing tests rely on both.
        GitRepos.commit(root.resolve("acme/tools"), "main",
                "README.md", "# Tools", "pom.xml", "<project/>",
                "src/main/java/App.java", "class App {}", "docs/guide.md", "guide");
        GitRepos.commit(root.resolve("acme/tools"), "feature",
                "README.md", "# Tools (feature)", "src/main/java/Feature.java", "class Feature {}");
        // The acme widgets repository holds only a README; github.json marks it as a fork whose
        // source is the user's widgets repository, which has the Go language.
        GitRepos.commit(root.resolve("acme/widgets"), "main", "README.md", "fork");
        GitRepos.commit(root.resolve("jane/widgets"), "main", "main.go", "package main");
        GitRepos.commit(root.resolve("jane/notes"), "main", "notes.txt", "notes");
        // Three tokens: a normal one, one flagged refuseMemberships, and one with limit 0. There
        // are three organisations in which the same user is an active admin, an active member and
        // a pending admin, in that order. Repository ids, languages, the private flag and the
        // watcher count here are the values the detail tests expect.
        Files.writeString(root.resolve("github.json"), "{"
                + "\"tokens\": {"
                + "  \"t-jane\": {\"login\": \"jane\", \"scopes\": [\"repo\", \"read:org\", \"admin:org_hook\"]},"
                + "  \"t-old\": {\"login\": \"jane\", \"refuseMemberships\": true},"
                + "  \"t-spent\": {\"login\": \"jane\", \"limit\": 0}},"
                + "\"orgs\": {"
                + "  \"acme\": {\"id\": 11, \"members\": {\"jane\": {\"role\": \"admin\", \"state\": \"active\"}}},"
                + "  \"beta\": {\"id\": 12, \"members\": {\"jane\": {\"role\": \"member\", \"state\": \"active\"}}},"
                + "  \"gamma\": {\"id\": 13, \"members\": {\"jane\": {\"role\": \"admin\", \"state\": \"pending\"}}}},"
                + "\"repos\": {"
                + "  \"acme/tools\": {\"id\": 101, \"description\": \"Build tools\", \"language\": \"Java\","
                + "                   \"private\": true, \"watchers\": 4},"
                + "  \"acme/widgets\": {\"id\": 102, \"source\": \"jane/widgets\"},"
                + "  \"jane/widgets\": {\"id\": 103, \"language\": \"Go\"}}}");
        stub = new GithubStub(root);
        // The value returned by start(0) is used as the port, so every connector test aims at the
        // address built here.
        endpoint = "http://127.0.0.1:" + stub.start(0);
        connector = SCMConnectorFactory.createConnector(SCMType.GITHUBENTERPRISE, endpoint, null);
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    /**
     * Keys by name in a TreeMap. The merge function keeps the first entry when names repeat, where
     * a plain toMap would throw IllegalStateException.
     */
    private static Map<String, Boolean> admins(List<SCMAggregate> aggregates) {
        return aggregates.stream().collect(Collectors.toMap(SCMAggregate::getName, SCMAggregate::isAdmin, (a, b) -> a, TreeMap::new));
    }

    /**
     * Sorting the full names makes the comparisons independent of the order the connector returns.
     */
    private static List<String> names(List<SCMRepository> repos) {
        return repos.stream().map(SCMRepository::getFullName).sorted().collect(Collectors.toList());
    }

    private static String read(InputStream stream) throws IOException {
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void factoryMakesEachConnector() {
        // The enterprise connector must be given an endpoint: a null endpoint is expected to throw
        // IllegalArgumentException, while the cloud GITHUB connector accepts null.
        assertInstanceOf(GithubEnterpriseConnector.class, connector);
        assertEquals(SCMType.GITHUBENTERPRISE, connector.getConnectorType());
        assertEquals("Connector for the Github Enterprise API.", connector.getConnectorDescription());
        assertTrue(connector.getFeatures().contains(SCMFeature.WEBHOOKS));
        assertThrows(IllegalArgumentException.class,
                () -> SCMConnectorFactory.createConnector(SCMType.GITHUBENTERPRISE, null, null));

        SCMConnector github = SCMConnectorFactory.createConnector(SCMType.GITHUB, null, null);
        assertInstanceOf(GithubConnector.class, github);
        assertEquals(SCMType.GITHUB, github.getConnectorType());
        assertEquals("Connector for the Github (cloud) API.", github.getConnectorDescription());
        assertTrue(github.getFeatures().contains(SCMFeature.SEARCH));

        SCMConnector stash = SCMConnectorFactory.createConnector(SCMType.STASH, endpoint, null);
        assertInstanceOf(StashConnector.class, stash);
        assertEquals(SCMType.STASH, stash.getConnectorType());
        assertEquals("Atlassian Stash Connector", stash.getConnectorDescription());
        // Comparing with a whole EnumSet means Stash must offer exactly these four features and no
        // others.
        assertEquals(EnumSet.of(SCMFeature.LIST_REPOSITORIES, SCMFeature.PULL_INDIVIDUAL_FILES,
                SCMFeature.AGGREGATORS, SCMFeature.LIST_FILES), stash.getFeatures());
    }

    @Test
    void aggregatesAreAdminOnlyForAnActiveAdminMembership() throws IOException {
        // The expected values show that admin holds only for an admin role in an active state:
        // acme (active admin) is true, beta (member) false, gamma (pending admin) false. The id is
        // the organisation's numeric id as a string, "11".
        List<SCMAggregate> aggregates = connector.listAggregates(JANE, null);
        assertEquals(Map.of("acme", true, "beta", false, "gamma", false), admins(aggregates));
        assertEquals("11", aggregates.stream().filter(a -> a.getName().equals("acme")).findFirst().get().getId());
    }

    @Test
    void aggregatesFallBackToEachMembershipWhenTheListIsRefused() throws IOException {
        // This token is flagged refuseMemberships in github.json, yet the test expects the same
        // three aggregates and admin flags, so the connector must get them without the refused
        // membership list.
        assertEquals(Map.of("acme", true, "beta", false, "gamma", false),
                admins(connector.listAggregates(new SCMAuth("t-old"), null)));
    }

    @Test
    void repositoriesOfAnOrganisationAUserAndTheTokensUser() throws IOException {
        // Covers an organisation, a named individual and an individual with a null name; the test
        // expects the null name to resolve to the token's own user, giving the same two
        // repositories as the named call.
        assertEquals(List.of("acme/tools", "acme/widgets"), names(connector.listRepositories(JANE, ACME)));
        assertEquals(List.of("jane/notes", "jane/widgets"),
                names(connector.listRepositories(JANE, new SCMTarget(TargetType.INDIVIDUAL, "jane"))));
        assertEquals(List.of("jane/notes", "jane/widgets"),
                names(connector.listRepositories(JANE, new SCMTarget(TargetType.INDIVIDUAL, null))));
    }

    @Test
    void repositoryDetails() throws IOException {
        SCMRepository repo = connector.getRepo(JANE, ACME, "tools");
        assertEquals("101", repo.getId());
        assertEquals("tools", repo.getName());
        assertEquals("acme/tools", repo.getFullName());
        assertEquals("Build tools", repo.getDescription());
        assertEquals("Java", repo.getLanguage());
        assertEquals("main", repo.getPrimaryBranch());
        assertEquals(endpoint + "/acme/tools", repo.getUrls().get("http"));
        assertEquals(endpoint + "/acme/tools", repo.getUrls().get("svn"));
        assertEquals("git@" + endpoint.substring(7) + ":acme/tools.git", repo.getUrls().get("ssh"));
        assertTrue(repo.isPrivate());
        assertNotNull(repo.getCreatedAt());
        assertFalse(repo.getPushedAt().before(repo.getUpdatedAt()));
        assertEquals(0, repo.getForks());
        assertEquals(4, repo.getWatchers());
        assertTrue(repo.isAdmin());
    }

    @Test
    void aForkWithoutALanguageTakesItsSources() throws IOException {
        // The fork has no language of its own and the test expects it to report its source's Go;
        // with no private flag in github.json it reads as not private.
        SCMRepository fork = connector.getRepo(JANE, ACME, "widgets");
        assertEquals("Go", fork.getLanguage());
        assertFalse(fork.isPrivate());
    }

    @Test
    void filesAtTheDefaultBranchAndAtAVersion() throws IOException {
        // Without a version the file comes from main, and with "feature" it comes from that
        // branch; a missing path must raise an IOException whose message starts with "File not
        // found: ".
        assertEquals("# Tools", read(connector.getFile(JANE, ACME, "tools", "README.md")));
        assertEquals("# Tools (feature)", read(connector.getFile(JANE, ACME, "tools", "README.md", "feature")));
        IOException missing = assertThrows(IOException.class,
                () -> connector.getFile(JANE, ACME, "tools", "missing.txt"));
        assertTrue(missing.getMessage().startsWith("File not found: "), missing.getMessage());
    }

    @Test
    void filesAndFoldersOfADirectory() throws IOException {
        // "/" and "" both mean the repository root, and only direct entries come back: README.md
        // and pom.xml as files, docs and src as folders. A leading slash, as in "/src/main", is
        // also accepted. sortedCopy is used where the order could vary.
        assertEquals(List.of("README.md", "pom.xml"), Ordering.natural().sortedCopy(connector.listFiles(JANE, ACME, "tools", "/", null)));
        assertEquals(List.of("docs", "src"), Ordering.natural().sortedCopy(connector.listFolders(JANE, ACME, "tools", "", null)));
        assertEquals(List.of("App.java", "Feature.java"),
                Ordering.natural().sortedCopy(connector.listFiles(JANE, ACME, "tools", "src/main/java", "feature")));
        assertEquals(List.of("java"), connector.listFolders(JANE, ACME, "tools", "/src/main", null));
    }

    @Test
    void searchByNameAndByExtension() throws IOException {
        // searchByName returns the path from the repository root. The extension is given without a
        // dot and matches both root and nested files.
        assertEquals(List.of("src/main/java/App.java"), connector.searchByName(JANE, ACME, "tools", "App.java"));
        assertEquals(List.of("README.md", "docs/guide.md"),
                Ordering.natural().sortedCopy(connector.searchByExtension(JANE, ACME, "tools", "md")));
    }

    @Test
    void webhooksOnAnOrganisationAndOnARepository() throws IOException {
        URI payload = URI.create("http://127.0.0.1:9/hook");
        EnumSet<WebhookEvent> events = EnumSet.of(WebhookEvent.PUSH, WebhookEvent.REPOSITORY);
        // With a COLLECTION target and a null repository name the hook goes on the organisation.
        // Deleting it a second time must throw IOException.
        SCMWebhook orgHook = connector.createWebhook(JANE, ACME, null, payload, "s3cret", events);
        assertEquals(payload, orgHook.getPayloadUrl());
        assertEquals(events, orgHook.getEvents());
        connector.deleteWebhook(JANE, ACME, null, orgHook.getId());
        assertThrows(IOException.class, () -> connector.deleteWebhook(JANE, ACME, null, orgHook.getId()));

        // With an INDIVIDUAL target a repository name is required: "tools" gets a repository hook,
        // and a null name is expected to throw IllegalArgumentException.
        SCMTarget individual = new SCMTarget(TargetType.INDIVIDUAL, "acme");
        SCMWebhook repoHook = connector.createWebhook(JANE, individual, "tools", payload, "s3cret", events);
        assertTrue(repoHook.isActive());
        connector.deleteWebhook(JANE, individual, "tools", repoHook.getId());
        assertThrows(IllegalArgumentException.class,
                () -> connector.createWebhook(JANE, individual, null, payload, "s3cret", events));
    }

    @Test
    void permissionsFromTheTokensScopes() throws IOException {
        // With the three scopes in github.json the test expects every flag except repoWebhooks. It
        // also expects all three organisations in the aggregates, not just the one target passed
        // in.
        SCMPermissions permissions = connector.validateSCMPermissions(JANE, List.of(ACME));
        assertTrue(permissions.isPrivateRepoAccess());
        assertTrue(permissions.isDeployments());
        assertTrue(permissions.isCommits());
        assertTrue(permissions.isOrgTeam());
        assertTrue(permissions.isOrgWebhooks());
        assertFalse(permissions.isRepoWebhooks());
        assertEquals(3, permissions.getAggregates().size());
    }

    @Test
    void aSpentRateLimitOrAWrongTokenFailsTheCall() {
        // The token with limit 0 must make getRepo throw ApiRateLimitException. listRepositories
        // must throw an IOException, or a subtype, that carries the rate-limit text, and a token
        // absent from github.json must fail with "Bad credentials".
        SCMAuth spent = new SCMAuth("t-spent");
        assertThrows(ApiRateLimitException.class, () -> connector.getRepo(spent, ACME, "tools"));
        IOException wrapped = assertThrows(IOException.class, () -> connector.listRepositories(spent, ACME));
        assertEquals("API rate limit exceeded for jane.", wrapped.getMessage());
        IOException wrongToken = assertThrows(IOException.class,
                () -> connector.listAggregates(new SCMAuth("t-nobody"), null));
        assertEquals("Bad credentials", wrongToken.getMessage());
    }

    @Test
    void thePlainGithubConnectorReadsTheSameApi() throws IOException {
        // Built directly with the same endpoint, the cloud connector must read the same files,
        // here the nested docs/guide.md.
        SCMConnector plain = new GithubConnector(endpoint);
        assertEquals("guide", read(plain.getFile(JANE, ACME, "tools", "docs/guide.md")));
    }
}
