/*
 * roundTrip also checks that expected JSON fragments are present and hands back the read copy, so
 * each test can assert on a field that came back. aggregate() and repository() build fully
 * populated fixtures. REPOSITORY spells out the exact JSON one repository must produce and is used
 * as a fragment inside larger messages. Request messages are also checked for an "@class" property
 * holding their class name. Together these cover requests, responses, heartbeats,
 * vulnerable-method maps, cron messages, lifecycle issues and errors.
 */
package com.obbevia.scm.comms.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.scm.comms.messages.cron.CronScheduledScanMessage;
import com.obbevia.scm.comms.messages.cron.CronScheduledScanResultMessage;
import com.obbevia.scm.comms.messages.lifecycle.LifecycleIssue;
import com.obbevia.scm.comms.messages.lifecycle.LifecycleMessage;
import com.obbevia.scm.comms.messages.lifecycle.LifecycleMessageType;
import com.obbevia.scm.core.SCMAggregate;
import com.obbevia.scm.core.SCMPermissions;
import com.obbevia.scm.core.SCMRepository;
import com.obbevia.scm.core.SCMType;
import com.obbevia.scm.core.TargetType;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Each message is written, read back into its class and written again: the two JSON texts must match. */
class MessagesTest {

    /**
     * One default mapper serves every test; its defaults, dates as epoch milliseconds and enums by
     * name, are what the expected strings assume.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * message.getClass() is typed on T's erasure, so the read value needs an unchecked cast back
     * to T. Reading into the runtime class, not a declared supertype, is what lets a concrete
     * message come back as itself.
     */
    @SuppressWarnings("unchecked")
    private <T> T roundTrip(T message, String... expected) throws Exception {
        String json = mapper.writeValueAsString(message);
        // Each fragment is matched with contains, so it checks presence, not position. The whole
        // JSON is the failure message, so a miss shows the full text.
        for (String part : expected) {
            assertTrue(json.contains(part), json);
        }
        T read = (T) mapper.readValue(json, message.getClass());
        // A field that is written but not read back, or read into another value, would drop out of
        // or change in the second text, so this equality catches it.
        assertEquals(json, mapper.writeValueAsString(read));
        return read;
    }

    private static SCMAggregate aggregate() {
        return new SCMAggregate.Builder().withId("7").withName("acme").withAdmin(true).build();
    }

    /**
     * Sets every builder field, including three distinct dates, so that every property appears in
     * REPOSITORY.
     */
    private static Repository repository() {
        return new Repository(new SCMRepository.Builder()
                .withId("42").withName("tools").withFullName("acme/tools").withDescription("Build tools")
                .withLanguage("Java").withPrimaryBranch("main").withUrl("ssh", "ssh://scm/acme/tools.git")
                .withIsPrivate(true).withCreatedAt(new Date(1000L)).withUpdatedAt(new Date(2000L))
                .withPushedAt(new Date(3000L)).withForks(3).withWatchers(5).withAdmin(true).build());
    }

    /**
     * Exact JSON for repository(): dates 1000, 2000 and 3000 come out as numbers, the one URL sits
     * in the "urls" map, and the flag appears under "private". Tests append it to a prefix such as
     * "repositories":[, so only the text up to its closing brace is checked.
     */
    private static final String REPOSITORY = "{\"id\":\"42\",\"name\":\"tools\",\"fullName\":\"acme/tools\","
            + "\"description\":\"Build tools\",\"language\":\"Java\",\"primaryBranch\":\"main\","
            + "\"urls\":{\"ssh\":\"ssh://scm/acme/tools.git\"},\"createdAt\":1000,\"updatedAt\":2000,"
            + "\"pushedAt\":3000,\"forks\":3,\"watchers\":5,\"admin\":true,\"private\":true}";

    @Test
    void requestsKeepTheirClassAndFields() throws Exception {
        // Requests built from a token and an SCM type must write "@class" with their concrete
        // class name, and the SCM type must survive as read through TypedMessage.
        TypedMessage permissions = roundTrip(new GatherPermissionsRequestMessage("tok", SCMType.GITHUB),
                "\"@class\":\"" + GatherPermissionsRequestMessage.class.getName() + "\"", "\"authToken\":\"tok\"");
        assertEquals(SCMType.GITHUB, permissions.getScmType());

        TypedMessage collections = roundTrip(new ListCollectionsRequestMessage("tok", SCMType.STASH),
                "\"@class\":\"" + ListCollectionsRequestMessage.class.getName() + "\"");
        assertEquals(SCMType.STASH, collections.getScmType());

        // Built through setters rather than a constructor, so the setters and the no-argument
        // constructor are exercised as well.
        GetRepoRequestMessage getRepo = new GetRepoRequestMessage();
        getRepo.setAuthToken("tok");
        getRepo.setScmType(SCMType.GITHUBENTERPRISE);
        getRepo.setTargetType(TargetType.COLLECTION);
        getRepo.setRepoUrl("acme/tools");
        getRepo.setAutocreate(true);
        assertEquals(SCMType.GITHUBENTERPRISE, roundTrip(getRepo, "\"repoUrl\":\"acme/tools\"", "\"autocreate\":true").getScmType());

        // The project languages are a list, so order is part of the check: Java then Go must come
        // back in that order.
        ProjectEvidenceCollectionRequestMessage evidence = new ProjectEvidenceCollectionRequestMessage();
        evidence.setScmType(SCMType.STASH);
        evidence.setScmUrl("http://stash");
        evidence.setProjectLanguages(List.of("Java", "Go"));
        evidence.setTargetType(TargetType.INDIVIDUAL);
        evidence.setTarget("~jane");
        evidence.setRepositoryName("tools");
        evidence.setReferenceName("develop");
        evidence.setScanId("scan-1");
        assertEquals(List.of("Java", "Go"), roundTrip(evidence, "\"target\":\"~jane\"", "\"scanId\":\"scan-1\"",
                "\"@class\":\"" + ProjectEvidenceCollectionRequestMessage.class.getName() + "\"").getProjectLanguages());
    }

    @Test
    void responsesCarryAggregatesAndRepositories() throws Exception {
        // Only two flags are set. The exact aggregate fragment also fixes SCMAggregate's field
        // order as id, name, admin.
        GatherPermissionsResponseMessage permissions = new GatherPermissionsResponseMessage();
        permissions.setPermissions(new SCMPermissions.Builder().withPrivateRepoAccess(true).withOrgWebhooks(true)
                .addAggregates(List.of(aggregate())).build());
        assertTrue(roundTrip(permissions, "\"privateRepoAccess\":true", "\"orgWebhooks\":true",
                "\"aggregates\":[{\"id\":\"7\",\"name\":\"acme\",\"admin\":true}]").getPermissions().isOrgWebhooks());

        // The aggregates of this response are written under the "aggregationList" key.
        roundTrip(new ListCollectionsResponseMessage(List.of(aggregate())),
                "\"aggregationList\":[{\"id\":\"7\",\"name\":\"acme\",\"admin\":true}]");

        // The test appends to getRepositories(), so the message must create that list non-null.
        // Each element is a Repository, which is unwrapped, so the array holds REPOSITORY objects
        // directly.
        ListReposResponseMessage repos = new ListReposResponseMessage();
        repos.getRepositories().add(repository());
        assertEquals("acme/tools", roundTrip(repos, "\"repositories\":[" + REPOSITORY)
                .getRepositories().get(0).getRepository().getFullName());

        GetRepoResponseMessage getRepo = new GetRepoResponseMessage();
        getRepo.setRepository(repository());
        // isPrivate() reading true after the trip shows that the "private" key is read back into
        // the field, not only written.
        assertTrue(roundTrip(getRepo, "\"repository\":" + REPOSITORY).getRepository().getRepository().isPrivate());

        // The expected text opens with the aggregate's id, name and admin at the top level,
        // followed by "repositories", so the aggregate's fields must sit flat in the collection's
        // object.
        CollectionRepos collection = new CollectionRepos();
        collection.setAggregate(aggregate());
        collection.getRepositories().add(repository());
        assertEquals("acme", roundTrip(collection,
                "{\"id\":\"7\",\"name\":\"acme\",\"admin\":true,\"repositories\":[" + REPOSITORY)
                .getAggregate().getName());
    }

    @Test
    void heartbeatKeepsTimestampAndType() throws Exception {
        HeartbeatMessage heartbeat = new HeartbeatMessage(SCMType.GITHUBENTERPRISE);
        // A fixed timestamp keeps the JSON predictable: 123456789 milliseconds must appear as that
        // number.
        heartbeat.setTimestamp(new Date(123456789L));
        roundTrip(heartbeat, "\"timestamp\":123456789", "\"scmType\":\"GITHUBENTERPRISE\"");
    }

    @Test
    void vulnerableMethodsKeepTheComponentMap() throws Exception {
        VulnerableMethodsScanRequest request = new VulnerableMethodsScanRequest();
        request.setScanId("scan-2");
        // Single-element sets keep the written array order fixed, which the exact
        // "vulnerableMethods" fragment relies on.
        request.getVulnerableMethods().put("log4j-core", Set.of("lookup"));
        roundTrip(request, "\"scanId\":\"scan-2\"", "\"vulnerableMethods\":{\"log4j-core\":[\"lookup\"]}");

        VulnerableMethodsScanResponse response = new VulnerableMethodsScanResponse();
        response.setScanId("scan-3");
        response.getVulnerableMethods().put("commons-text", Set.of("replace"));
        roundTrip(response, "\"scanId\":\"scan-3\"", "\"vulnerableMethods\":{\"commons-text\":[\"replace\"]}");
    }

    @Test
    void cronMessagesRoundTrip() throws Exception {
        CronScheduledScanMessage scan = new CronScheduledScanMessage();
        scan.setCronExpression("0 0 * * *");
        scan.setNextRequestDate(new Date(5000L));
        // The cron expression travels as plain text and the next date as epoch milliseconds
        // (5000).
        roundTrip(scan, "\"cronExpression\":\"0 0 * * *\"", "\"nextRequestDate\":5000");

        CronScheduledScanResultMessage result = new CronScheduledScanResultMessage();
        result.setImportedRepoCount(4);
        result.setScanRepoCount(9);
        result.setNextRequestDate(new Date(6000L));
        roundTrip(result, "\"importedRepoCount\":4", "\"scanRepoCount\":9", "\"nextRequestDate\":6000");
    }

    @Test
    void lifecycleMessageIsFatalOnlyWithAFatalIssue() throws Exception {
        // The test expects containsFatalIssue to be false while the only issue never had setFatal
        // called.
        LifecycleIssue warning = new LifecycleIssue();
        warning.setIssue("slow");
        warning.setDetails("took long");
        LifecycleMessage message = new LifecycleMessage();
        message.setScanId("scan-4");
        message.setStage(Stage.EVIDENCE_COLLECTION);
        message.setMessageType(LifecycleMessageType.ISSUE);
        message.getIssues().add(warning);
        assertFalse(roundTrip(message, "\"stage\":\"EVIDENCE_COLLECTION\"", "\"issue\":\"slow\"").containsFatalIssue());

        LifecycleIssue fatal = new LifecycleIssue();
        fatal.setFatal(true);
        // The same message goes round again with a second issue that sets only fatal, so its null
        // issue and details must also survive; one fatal issue among several is enough to make the
        // check true.
        message.getIssues().add(fatal);
        assertTrue(roundTrip(message, "\"fatal\":true").containsFatalIssue());
    }

    @Test
    void errorTravelsOnAMessage() throws Exception {
        HeartbeatMessage message = new HeartbeatMessage(SCMType.STASH);
        // The test expects fromThrowable to take the exception's message as the title and to keep
        // a stack trace that begins with the exception's text and contains a frame of this test
        // class.
        message.setError(SCMError.fromThrowable(new IllegalStateException("disk full")));
        SCMError read = roundTrip(message, "\"title\":\"disk full\"").getError();
        assertTrue(read.getStackTrace().startsWith("java.lang.IllegalStateException: disk full"));
        assertTrue(read.getStackTrace().contains("at " + MessagesTest.class.getName()));

        // Replaces the error on the same message; the fragment fixes "title" before "details" in
        // the written error.
        message.setError(new SCMError.Builder().withTitle("denied").withDetails("token expired").build());
        roundTrip(message, "\"error\":{\"title\":\"denied\",\"details\":\"token expired\"");
    }
}
