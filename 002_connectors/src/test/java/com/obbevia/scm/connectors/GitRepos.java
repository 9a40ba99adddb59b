/*
 * Builds real git repositories on disk for the connector tests by running the git command line.
 * commit creates the repository with a main branch on first use, checks out the given branch with
 * -B, writes the files, stages and commits everything, then checks out main again. Since -B
 * creates or resets the branch at the current commit, each call on another branch starts that
 * branch from main's tip. git runs one command in the repository and turns a non-zero exit into an
 * IOException.
 */
package com.obbevia.scm.connectors;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Makes the git repositories that the stand-ins serve in the tests. */
final class GitRepos {

    private GitRepos() { }

    /** Commits files, given as path and content pairs, on a branch of the repository. */
    static Path commit(Path repo, String branch, String... pathsAndContents) throws IOException, InterruptedException {
        if (!Files.isDirectory(repo.resolve(".git"))) {
            Files.createDirectories(repo);
            git(repo, "init", "-q", "-b", "main");
        }
        git(repo, "checkout", "-q", "-B", branch);
        // The arguments alternate path then content; an odd count makes the i + 1 index throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path file = repo.resolve(pathsAndContents[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        git(repo, "add", "-A");
        git(repo, "commit", "-q", "-m", "change on " + branch);
        git(repo, "checkout", "-q", "main");
        return repo;
    }

    private static void git(Path repo, String... args) throws IOException, InterruptedException {
        // The -c options give each commit an author identity without relying on any git
        // configuration; -C runs the command inside the repository.
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=Test", "-c", "user.email=test@example.com", "-C", repo.toString()));
        command.addAll(List.of(args));
        // inheritIO sends git's output to the test console; waitFor blocks until git exits.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("git failed: " + command);
        }
    }
}
