package com.obbevia.scm.comms.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obbevia.api.data.methods.ComponentMethodMapper;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessagesTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @SuppressWarnings("unchecked")
    private <T> T roundTrip(T message) throws Exception {
        return (T) mapper.readValue(mapper.writeValueAsString(message), message.getClass());
    }

    private static SCMAggregate aggregate() {
        return new SCMAggregate.Builder().withId("7").withName("acme").withAdmin(true).build();
    }

    private static SCMRepository repository() {
        return new SCMRepository.Builder()
                .withId("42").withName("tools").withFullName("acme/tools")
                .withDescription("Build tools").withLanguage("Java").withPrimaryBranch("main")
                .withUrl("http", "http://scm/acme/tools").withUrl("ssh", "ssh://scm/acme/tools.git")
                .withIsPrivate(true).withCreatedAt(new Date(1000L)).withUpdatedAt(new Date(2000L))
                .withPushedAt(new Date(3000L)).withForks(3).withWatchers(5).withAdmin(true)
                .build();
    }

    private static void assertRepository(SCMRepository read) {
        assertEquals("42", read.getId());
        assertEquals("tools", read.getName());
        assertEquals("acme/tools", read.getFullName());
        assertEquals("Build tools", read.getDescription());
        assertEquals("Java", read.getLanguage());
        assertEquals("main", read.getPrimaryBranch());
        assertEquals(repository().getUrls(), read.getUrls());
        assertTrue(read.isPrivate());
        assertEquals(new Date(1000L), read.getCreatedAt());
        assertEquals(new Date(2000L), read.getUpdatedAt());
        assertEquals(new Date(3000L), read.getPushedAt());
        assertEquals(3, read.getForks());
        assertEquals(5, read.getWatchers());
        assertTrue(read.isAdmin());
    }

    @Test
    void requestsKeepTheirClassAndFields() throws Exception {
        String json = mapper.writeValueAsString(new GatherPermissionsRequestMessage("tok", SCMType.GITHUB));
        assertTrue(json.contains("\"@class\":\"" + GatherPermissionsRequestMessage.class.getName() + "\""));
        GatherPermissionsRequestMessage permissions =
                mapper.readValue(json, GatherPermissionsRequestMessage.class);
        assertEquals("tok", permissions.getAuthToken());
        assertEquals(SCMType.GITHUB, ((TypedMessage) permissions).getScmType());

        ListCollectionsRequestMessage collections =
                roundTrip(new ListCollectionsRequestMessage("tok2", SCMType.STASH));
        assertEquals("tok2", collections.getAuthToken());
        assertEquals(SCMType.STASH, ((TypedMessage) collections).getScmType());

        GetRepoRequestMessage getRepo = new GetRepoRequestMessage();
        getRepo.setAuthToken("tok3");
        getRepo.setScmType(SCMType.GITHUBENTERPRISE);
        getRepo.setTargetType(TargetType.COLLECTION);
        getRepo.setRepoUrl("acme/tools");
        getRepo.setAutocreate(true);
        getRepo = roundTrip(getRepo);
        assertEquals("tok3", getRepo.getAuthToken());
        assertEquals(SCMType.GITHUBENTERPRISE, ((TypedMessage) getRepo).getScmType());
        assertEquals(TargetType.COLLECTION, getRepo.getTargetType());
        assertEquals("acme/tools", getRepo.getRepoUrl());
        assertTrue(getRepo.getAutocreate());

        ProjectEvidenceCollectionRequestMessage evidence = new ProjectEvidenceCollectionRequestMessage();
        evidence.setAuthToken("tok4");
        evidence.setScmType(SCMType.STASH);
        evidence.setScmUrl("http://stash");
        evidence.setProjectLanguages(Arrays.asList("Java", "Go"));
        evidence.setTargetType(TargetType.INDIVIDUAL);
        evidence.setTarget("~jane");
        evidence.setRepositoryName("tools");
        evidence.setReferenceName("develop");
        evidence.setScanId("scan-1");
        evidence = roundTrip(evidence);
        assertEquals("tok4", evidence.getAuthToken());
        assertEquals(SCMType.STASH, ((TypedMessage) evidence).getScmType());
        assertEquals("http://stash", evidence.getScmUrl());
        assertEquals(Arrays.asList("Java", "Go"), evidence.getProjectLanguages());
        assertEquals(TargetType.INDIVIDUAL, evidence.getTargetType());
        assertEquals("~jane", evidence.getTarget());
        assertEquals("tools", evidence.getRepositoryName());
        assertEquals("develop", evidence.getReferenceName());
        assertEquals("scan-1", evidence.getScanId());
    }

    @Test
    void responsesCarryAggregatesAndRepositories() throws Exception {
        GatherPermissionsResponseMessage permissions = new GatherPermissionsResponseMessage();
        permissions.setScmType(SCMType.GITHUB);
        permissions.setPermissions(new SCMPermissions.Builder()
                .withPrivateRepoAccess(true).withOrgWebhooks(true)
                .addAggregates(Collections.singletonList(aggregate())).build());
        permissions = roundTrip(permissions);
        assertEquals(SCMType.GITHUB, permissions.getScmType());
        SCMPermissions granted = permissions.getPermissions();
        assertTrue(granted.isPrivateRepoAccess());
        assertTrue(granted.isOrgWebhooks());
        assertFalse(granted.isRepoWebhooks());
        assertEquals("acme", granted.getAggregates().get(0).getName());

        List<SCMAggregate> aggregates =
                roundTrip(new ListCollectionsResponseMessage(Arrays.asList(aggregate()))).getAggregationList();
        assertEquals("7", aggregates.get(0).getId());
        assertEquals("acme", aggregates.get(0).getName());
        assertTrue(aggregates.get(0).isAdmin());

        ListReposResponseMessage repos = new ListReposResponseMessage();
        repos.setScmType(SCMType.STASH);
        repos.getRepositories().add(new Repository(repository()));
        repos = roundTrip(repos);
        assertEquals(SCMType.STASH, repos.getScmType());
        assertRepository(repos.getRepositories().get(0).getRepository());

        GetRepoResponseMessage getRepo = new GetRepoResponseMessage();
        getRepo.setAutocreate(true);
        getRepo.setRepository(new Repository(repository()));
        String json = mapper.writeValueAsString(getRepo);
        assertTrue(json.contains("\"repository\":{\"id\":\"42\""), json);
        getRepo = mapper.readValue(json, GetRepoResponseMessage.class);
        assertTrue(getRepo.getAutocreate());
        assertRepository(getRepo.getRepository().getRepository());

        CollectionRepos collection = new CollectionRepos();
        collection.setAggregate(aggregate());
        collection.getRepositories().add(new Repository(repository()));
        json = mapper.writeValueAsString(collection);
        assertTrue(json.startsWith("{\"id\":\"7\",\"name\":\"acme\",\"admin\":true,\"repositories\":"), json);
        collection = mapper.readValue(json, CollectionRepos.class);
        assertEquals("acme", collection.getAggregate().getName());
        assertTrue(collection.getAggregate().isAdmin());
        assertRepository(collection.getRepositories().get(0).getRepository());
    }

    @Test
    void heartbeatKeepsTimestampAndType() throws Exception {
        HeartbeatMessage heartbeat = new HeartbeatMessage(SCMType.GITHUBENTERPRISE);
        heartbeat.setTimestamp(new Date(123456789L));
        heartbeat = roundTrip(heartbeat);
        assertEquals(new Date(123456789L), heartbeat.getTimestamp());
        assertEquals(SCMType.GITHUBENTERPRISE, heartbeat.getScmType());
    }

    @Test
    void vulnerableMethodsKeepTheComponentMap() throws Exception {
        VulnerableMethodsScanRequest request = new VulnerableMethodsScanRequest();
        request.setScanId("scan-2");
        request.getVulnerableMethods().put("log4j-core", new HashSet<>(Arrays.asList("lookup", "format")));
        request = roundTrip(request);
        assertEquals("scan-2", request.getScanId());
        assertEquals(new HashSet<>(Arrays.asList("lookup", "format")),
                request.getVulnerableMethods().get("log4j-core"));

        VulnerableMethodsScanResponse response = new VulnerableMethodsScanResponse();
        response.setScanId("scan-3");
        response.getVulnerableMethods().put("commons-text", Collections.singleton("replace"));
        response = roundTrip(response);
        assertEquals("scan-3", response.getScanId());
        ComponentMethodMapper methods = response.getVulnerableMethods();
        assertEquals(Collections.singleton("replace"), methods.get("commons-text"));
    }

    @Test
    void cronMessagesRoundTrip() throws Exception {
        CronScheduledScanMessage scan = new CronScheduledScanMessage();
        scan.setCronExpression("0 0 * * *");
        scan.setNextRequestDate(new Date(5000L));
        scan = roundTrip(scan);
        assertEquals("0 0 * * *", scan.getCronExpression());
        assertEquals(new Date(5000L), scan.getNextRequestDate());

        CronScheduledScanResultMessage result = new CronScheduledScanResultMessage();
        result.setImportedRepoCount(4);
        result.setScanRepoCount(9);
        result.setNextRequestDate(new Date(6000L));
        result = roundTrip(result);
        assertEquals(Integer.valueOf(4), result.getImportedRepoCount());
        assertEquals(9, result.getScanRepoCount());
        assertEquals(new Date(6000L), result.getNextRequestDate());
    }

    @Test
    void lifecycleMessageIsFatalOnlyWithAFatalIssue() throws Exception {
        LifecycleIssue warning = new LifecycleIssue();
        warning.setIssue("slow");
        warning.setDetails("took long");
        LifecycleMessage message = new LifecycleMessage();
        message.setScanId("scan-4");
        message.setStage(Stage.EVIDENCE_COLLECTION);
        message.setMessageType(LifecycleMessageType.ISSUE);
        message.getIssues().add(warning);
        assertFalse(message.containsFatalIssue());

        LifecycleIssue fatal = new LifecycleIssue();
        fatal.setIssue("unreachable");
        fatal.setFatal(true);
        message.getIssues().add(fatal);
        message = roundTrip(message);
        assertEquals("scan-4", message.getScanId());
        assertEquals(Stage.EVIDENCE_COLLECTION, message.getStage());
        assertEquals(LifecycleMessageType.ISSUE, message.getMessageType());
        assertEquals("slow", message.getIssues().get(0).getIssue());
        assertEquals("took long", message.getIssues().get(0).getDetails());
        assertEquals(warning.getTimestamp(), message.getIssues().get(0).getTimestamp());
        assertTrue(message.containsFatalIssue());
    }

    @Test
    void errorTravelsOnAMessage() throws Exception {
        HeartbeatMessage message = new HeartbeatMessage(SCMType.STASH);
        message.setError(SCMError.fromThrowable(new IllegalStateException("disk full")));
        SCMError read = roundTrip(message).getError();
        assertEquals("disk full", read.getTitle());
        assertTrue(read.getStackTrace().startsWith("java.lang.IllegalStateException: disk full"));
        assertTrue(read.getStackTrace().contains("at " + MessagesTest.class.getName()));

        message.setError(new SCMError.Builder().withTitle("denied").withDetails("token expired").build());
        read = roundTrip(message).getError();
        assertEquals("denied", read.getTitle());
        assertEquals("token expired", read.getDetails());
    }
}
