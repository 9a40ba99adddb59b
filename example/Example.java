/*
 * Small command-line program that builds a connector from a type name and an endpoint, lists the
 * repositories of one collection target, prints each one's full name and http clone URL, and then
 * prints one file from the first repository.
 */
import com.obbevia.scm.connectors.SCMConnector;
import com.obbevia.scm.connectors.SCMConnectorFactory;
import com.obbevia.scm.core.SCMAuth;
import com.obbevia.scm.core.SCMRepository;
import com.obbevia.scm.core.SCMTarget;
import com.obbevia.scm.core.SCMType;
import com.obbevia.scm.core.TargetType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Lists an organisation's or project's repositories and prints one file of the first.
 * Arguments: GITHUBENTERPRISE|STASH endpoint token|user:password target file
 */
public class Example {

    public static void main(String[] args) {
        SCMConnector connector = SCMConnectorFactory.createConnector(SCMType.valueOf(args[0]), args[1], null);
        // The limit of 2 keeps any further colons in the password, so "jane:a:b" gives user jane
        // and password "a:b". An argument without a colon yields one element and becomes a token.
        String[] credentials = args[2].split(":", 2);
        SCMAuth auth = credentials.length == 2 ? new SCMAuth(credentials[0], credentials[1]) : new SCMAuth(args[2]);
        SCMTarget target = new SCMTarget(TargetType.COLLECTION, args[3]);
        try {
            List<SCMRepository> repos = connector.listRepositories(auth, target);
            for (SCMRepository repo : repos) {
                System.out.println(repo.getFullName() + " " + repo.getUrls().get("http"));
            }
            // If the target has no repositories, get(0) throws IndexOutOfBoundsException, which
            // the IOException handler below does not catch.
            try (InputStream file = connector.getFile(auth, target, repos.get(0).getName(), args[4])) {
                System.out.print(new String(file.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            System.err.println("error: " + e.getMessage());
            // Any IOException ends the program with status 1 after printing its message.
            System.exit(1);
        }
    }
}
