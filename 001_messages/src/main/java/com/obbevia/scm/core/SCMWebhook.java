/*
 * Holds a webhook as a connector reports it: its id, the URL its payloads go to, the events it
 * fires on and whether it is active. The events set is stored as passed, not copied.
 */
package com.obbevia.scm.core;

import java.net.URI;
import java.util.Set;

public class SCMWebhook {

    private final String id;
    private final URI payloadUrl;
    private final Set<WebhookEvent> events;
    private final boolean active;

    public SCMWebhook(String id, URI payloadUrl, Set<WebhookEvent> events, boolean active) {
        this.id = id;
        this.payloadUrl = payloadUrl;
        this.events = events;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public URI getPayloadUrl() {
        return payloadUrl;
    }

    public Set<WebhookEvent> getEvents() {
        return events;
    }

    public boolean isActive() {
        return active;
    }
}
