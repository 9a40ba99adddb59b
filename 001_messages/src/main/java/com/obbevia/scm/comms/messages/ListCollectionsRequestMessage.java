/*
 * Request carrying an auth token and an SCM type. Jackson writes its class name in "@class" so a
 * reader can rebuild this exact type.
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obbevia.scm.core.SCMType;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class ListCollectionsRequestMessage extends AbstractMessage implements TypedMessage {

    private String authToken;
    private SCMType scmType;

    public ListCollectionsRequestMessage() { }

    /**
     * The token comes first and the type second, which is the reverse of the order in which the
     * fields are assigned; the assignment order has no effect.
     */
    public ListCollectionsRequestMessage(String authToken, SCMType scmType) {
        this.scmType = scmType;
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Satisfies TypedMessage, so the SCM type can be read without knowing the concrete class.
     */
    @Override
    public SCMType getScmType() {
        return scmType;
    }

    public void setScmType(SCMType scmType) {
        this.scmType = scmType;
    }

    /**
     * Only scmType is listed; the auth token stays out of the text.
     */
    @Override
    public String toString() {
        return "ListCollectionsRequestMessage {" +
                "scmType=" + scmType +
                '}';
    }
}
