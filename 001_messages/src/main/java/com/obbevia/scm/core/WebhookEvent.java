/*
 * The events a webhook can fire on; SCMWebhook keeps a set of them.
 */
package com.obbevia.scm.core;

public enum WebhookEvent {
    PUSH, REPOSITORY
}
