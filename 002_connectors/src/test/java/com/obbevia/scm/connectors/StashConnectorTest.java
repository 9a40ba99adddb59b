/*
 * Tests the Stash connector that SCMConnectorFactory builds, against a StashStub that serves git
 * repositories from a temporary folder over HTTP. The @BeforeAll method commits fixture
 * repositories with GitRepos, writes stash.json, starts the stub and creates one connector that
 * every test shares. The tests only read this fixture, so they do not depend on each other's
 * order. start must finish before any test runs, and stop shuts the stub down after the last one.
 */
package com.obbevia.scm.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Ordering;
import com.obbevia.scm.core.SCMAuth;
import com.obbevia.scm.core.SCMRepository;
import com.obbevia.scm.core.SCMTarget;
import com.obbevia.scm.core.SCMType;
import com.obbevia.scm.core.TargetType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StashStub;

class StashConnectorTest {

    /**
     * These credentials match the "users" entry in stash.json. Any other password gets a 401 from
     * the stub, as the wrong-credentials test shows.
     */
    private static final SCMAuth JANE = new SCMAuth("jane", "pw");
    private static final SCMTarget TOOLS = new SCMTarget(TargetType.COLLECTION, "TOOLS");
    /**
     * The stub keeps a user's repositories under a folder named ~<login>. The test on available
     * repositories shows that the bare login "jane" works as well.
     */
    private static final SCMTarget JANES = new SCMTarget(TargetType.INDIVIDUAL, "~jane");

    @TempDir
    static Path root;
    static StashStub stub;
    static String host;
    static SCMConnector connector;

    @BeforeAll
    static void start() throws Exception {
        // After the folder and the branch, the arguments are read as path/content pairs.
        GitRepos.commit(root.resolve("TOOLS/build"), "main",
                "README.md", "build", "src/a/A.java", "class A {}", "src/b/B.java", "class B {}", "docs/x.md", "x");
        // The feature branch changes README.md and adds NOTES.md, so reads at "feature" can be
        // told apart from reads at HEAD.
        GitRepos.commit(root.resolve("TOOLS/build"), "feature", "README.md", "build (feature)", "NOTES.md", "notes");
        // stash.json gives this repository the state INITIALISATION_FAILED, and the repository
        // list of Tools is expected to leave it out.
        GitRepos.commit(root.resolve("TOOLS/broken"), "main", "README.md", "broken");
        // The zero-padded names f000 to f149 sort naturally with f149 last. Together with
        // gen/sub/deep.txt there are 151 files, more than one page at the stub's default limit of
        // 25.
        List<String> many = new ArrayList<>(List.of("gen/sub/deep.txt", "deep"));
        for (int i = 0; i < 150; i++) {
            many.add(String.format("gen/f%03d.txt", i));
            many.add("file " + i);
        }
        GitRepos.commit(root.resolve("TOOLS/big"), "main", many.toArray(new String[0]));
        // The 24 folders P00 to P23 have no stash.json entry, so the stub gives them id 0 and
        // their key as name. With TOOLS and OPS that makes 26 projects, again more than one page
        // of 25.
        for (int i = 0; i < 24; i++) {
            Files.createDirectories(root.resolve(String.format("P%02d", i)));
        }
        GitRepos.commit(root.resolve("OPS/deploy"), "main", "deploy.sh", "echo deploy");
        // The stub's project list skips folders starting with ~, so this one is not an aggregate.
        GitRepos.commit(root.resolve("~jane/notes"), "main", "notes.txt", "my notes");
        Files.writeString(root.resolve("stash.json"), "{"
                + "\"users\": {\"jane\": \"pw\"},"
                + "\"projects\": {\"TOOLS\": {\"id\": 1, \"name\": \"Tools\"}, \"OPS\": {\"id\": 2, \"name\": \"Operations\"}},"
                + "\"repos\": {\"TOOLS/build\": {\"id\": 5, \"name\": \"Build\", \"public\": true},"
                + "            \"TOOLS/broken\": {\"id\": 6, \"state\": \"INITIALISATION_FAILED\"}}}");
        stub = new StashStub(root);
        // Port 0 asks for any free port, and the host string uses the number that start returns.
        host = "127.0.0.1:" + stub.start(0);
        // The base URL ends in a slash, yet the wrong-credentials test expects the REST URL with a
        // single slash after the host.
        connector = SCMConnectorFactory.createConnector(SCMType.STASH, "http://" + host + "/", null);
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    private static String read(SCMTarget target, String repo, String path, String ref) throws IOException {
        // Reads the whole stream and decodes it as UTF-8. A null ref reads at HEAD.
        return new String(connector.getFile(JANE, target, repo, path, ref).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void projectsAreTheAggregates() throws IOException {
        // isAdmin is expected to be false for each project, since the stub's project JSON carries
        // no permission field.
        List<String> aggregates = connector.listAggregates(JANE, null).stream()
                .map(a -> a.getId() + " " + a.getName() + " " + a.isAdmin()).collect(Collectors.toList());
        // 26 means the connector had to fetch beyond the stub's first page of 25.
        assertEquals(26, aggregates.size());
        assertEquals(List.of("2 Operations false", "0 P00 false"), aggregates.subList(0, 2));
        assertEquals("1 Tools false", aggregates.get(25));
    }

    @Test
    void availableRepositoriesOfAProjectOrAUser() throws IOException {
        // The target uses the project name "Tools" rather than the key TOOLS. A name that no
        // project has, "Nope", must raise IllegalArgumentException.
        List<SCMRepository> repos = connector.listRepositories(JANE, new SCMTarget(TargetType.COLLECTION, "Tools"));
        // "big" has no stash.json name, so the stub names it by its slug, while build is named
        // "Build".
        assertEquals(List.of("big", "Build"), repos.stream().map(SCMRepository::getName).collect(Collectors.toList()));
        SCMRepository build = repos.get(1);
        assertEquals("5", build.getId());
        // build is "public" in stash.json. big has no such flag, so asBoolean gives false and the
        // repository counts as private.
        assertFalse(build.isPrivate());
        assertEquals("http://" + host + "/scm/TOOLS/build.git", build.getUrls().get("http"));
        // The stub strips the port from the Host header for the ssh link.
        assertEquals("ssh://git@127.0.0.1/TOOLS/build.git", build.getUrls().get("ssh"));
        assertTrue(repos.get(0).isPrivate());

        assertEquals("notes", connector.listRepositories(JANE, new SCMTarget(TargetType.INDIVIDUAL, "jane")).get(0).getName());
        assertThrows(IllegalArgumentException.class,
                () -> connector.listRepositories(JANE, new SCMTarget(TargetType.COLLECTION, "Nope")));
    }

    @Test
    void repositoryOfAProjectOrAUser() throws IOException {
        SCMRepository build = connector.getRepo(JANE, TOOLS, "build");
        assertEquals("5", build.getId());
        assertEquals("build", build.getName());
        // getName is expected to be the slug, and getFullName the Stash display name.
        assertEquals("Build", build.getFullName());
        assertEquals("http://" + host + "/scm/TOOLS/build.git", build.getUrls().get("http"));
        assertEquals("ssh://git@127.0.0.1/TOOLS/build.git", build.getUrls().get("ssh"));

        assertEquals("http://" + host + "/scm/~jane/notes.git", connector.getRepo(JANE, JANES, "notes").getUrls().get("http"));
    }

    @Test
    void rawFilesAtHeadOrAtARef() throws IOException {
        assertEquals("build", read(TOOLS, "build", "README.md", null));
        // The leading slash in the path must not matter, and ref "feature" must select that
        // branch's README.
        assertEquals("build (feature)", read(TOOLS, "build", "/README.md", "feature"));
        assertEquals("my notes", read(JANES, "notes", "notes.txt", null));
        // The stub finds no blob for this path, answers with a null body, and the connector must
        // turn that into an IOException.
        assertThrows(IOException.class, () -> read(TOOLS, "build", "missing.txt", null));
    }

    @Test
    void filesAndFoldersFromEveryPageOfTheFileList() throws IOException {
        // Only README.md is expected at the root on main, not docs/x.md or src/a/A.java: listFiles
        // keeps just the direct children.
        assertEquals(List.of("README.md"), connector.listFiles(JANE, TOOLS, "build", "", null));
        assertEquals(List.of("NOTES.md", "README.md"),
                Ordering.natural().sortedCopy(connector.listFiles(JANE, TOOLS, "build", "", "feature")));
        assertEquals(List.of("docs", "src"), Ordering.natural().sortedCopy(connector.listFolders(JANE, TOOLS, "build", "/", null)));
        assertEquals(List.of("a", "b"), Ordering.natural().sortedCopy(connector.listFolders(JANE, TOOLS, "build", "src", null)));
        // The folder is written as "/gen". The count of 150 leaves out gen/sub/deep.txt and needs
        // every page of the stub's list.
        List<String> generated = connector.listFiles(JANE, TOOLS, "big", "/gen", null);
        assertEquals(150, generated.size());
        assertEquals("f149.txt", Ordering.natural().sortedCopy(generated).get(149));
        // The trailing slash in "gen/" must give the same folder, whose only subfolder is sub.
        assertEquals(List.of("sub"), connector.listFolders(JANE, TOOLS, "big", "gen/", null));
        assertEquals(List.of("notes.txt"), connector.listFiles(JANE, JANES, "notes", "/", null));
    }

    @Test
    void wrongCredentialsNameTheUrlAndTheStatus() {
        IOException wrong = assertThrows(IOException.class,
                () -> connector.listAggregates(new SCMAuth("jane", "nope"), null));
        // The message must carry the full REST URL, the status code and its reason phrase.
        assertEquals("Could not get URL \"http://" + host + "/rest/api/1.0/projects\", server returned 401 (Unauthorized)",
                wrong.getMessage());
    }

    @Test
    void searchWebhooksAndPermissionsAreNotOffered() {
        // These three operations are expected to throw rather than call the server.
        assertThrows(UnsupportedOperationException.class, () -> connector.searchByName(JANE, TOOLS, "build", "README.md"));
        assertThrows(UnsupportedOperationException.class,
                () -> connector.createWebhook(JANE, TOOLS, "build", null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> connector.validateSCMPermissions(JANE, List.of(TOOLS)));
    }
}
