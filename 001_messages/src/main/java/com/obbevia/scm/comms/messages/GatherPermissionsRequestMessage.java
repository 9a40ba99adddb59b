/*
 * Request carrying an auth token and an SCM type. Jackson writes the fully qualified class name
 * into an "@class" property, so a reader can rebuild this exact type.
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obbevia.scm.core.SCMType;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class GatherPermissionsRequestMessage extends AbstractMessage implements TypedMessage {

    private String authToken;
    private SCMType scmType;

    /**
     * Jackson needs this no-argument constructor: it creates the object empty, then fills the
     * fields through the setters.
     */
    public GatherPermissionsRequestMessage() { }

    public GatherPermissionsRequestMessage(String authToken, SCMType scmType) {
        this.authToken = authToken;
        this.scmType = scmType;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Satisfies TypedMessage, so code that holds only that interface can still read the SCM type.
     */
    @Override
    public SCMType getScmType() {
        return scmType;
    }

    public void setScmType(SCMType scmType) {
        this.scmType = scmType;
    }

    /**
     * Only scmType appears in the text; the auth token is left out.
     */
    @Override
    public String toString() {
        return "GatherPermissionsRequestMessage {" +
                ", scmType=" + scmType +
                '}';
    }
}
