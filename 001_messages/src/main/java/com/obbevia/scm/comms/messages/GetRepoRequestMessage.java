/*
 * Request naming a repository by URL for a given SCM type and TargetType, with an auth token and
 * an autocreate flag. No constructor is declared, so Jackson builds it through the implicit
 * no-argument constructor and the setters, choosing the type from the "@class" property.
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obbevia.scm.core.SCMType;
import com.obbevia.scm.core.TargetType;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class GetRepoRequestMessage extends AbstractMessage implements TypedMessage {

    private String authToken;
    private SCMType scmType;
    private TargetType targetType;
    private String repoUrl;
    /**
     * This is a primitive boolean, so it is false unless set, and JSON that lacks the field leaves
     * it false.
     */
    private boolean autocreate;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public SCMType getScmType() {
        return scmType;
    }

    public void setScmType(SCMType scmType) {
        this.scmType = scmType;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }

    public String getRepoUrl() {
        return repoUrl;
    }

    public void setRepoUrl(String repoUrl) {
        this.repoUrl = repoUrl;
    }

    /**
     * The method is named getAutocreate rather than isAutocreate, but Jackson still maps it to an
     * "autocreate" property because of the get prefix.
     */
    public boolean getAutocreate() {
        return autocreate;
    }

    public void setAutocreate(boolean autocreate) {
        this.autocreate = autocreate;
    }

    /**
     * The auth token is left out of this text, and repoUrl is shown in single quotes.
     */
    @Override
    public String toString() {
        return "GetRepoRequestMessage {" +
                ", scmType=" + scmType +
                ", targetType=" + targetType +
                ", repoUrl='" + repoUrl + '\'' +
                ", autocreate="+ autocreate +
                '}';
    }

}
