/*
 * Request describing one scan: the SCM type and URL, an auth token, the project languages, a
 * target and its TargetType, the repository and reference names, and a scan id. No constructor is
 * declared, so Jackson builds it through the implicit no-argument constructor and fills each field
 * through its setter. It picks this type from the "@class" property, which holds the class name.
 * Through TypedMessage, code can read the SCM type without knowing the concrete class.
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obbevia.scm.core.SCMType;
import com.obbevia.scm.core.TargetType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class ProjectEvidenceCollectionRequestMessage extends AbstractMessage implements TypedMessage {

    private String authToken;
    private SCMType scmType;
    private String scmUrl;
    /**
     * This is the only field with a starting value, so getProjectLanguages returns an empty list
     * rather than null when no languages were ever set.
     */
    private List<String> projectLanguages = new ArrayList<>();
    private TargetType targetType;
    private String target;
    private String repositoryName;
    private String referenceName;
    private String scanId;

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

    public String getScmUrl() {
        return scmUrl;
    }

    public void setScmUrl(String scmUrl) {
        this.scmUrl = scmUrl;
    }

    @Nonnull
    public List<String> getProjectLanguages() {
        return projectLanguages;
    }

    /**
     * Stores the given list itself, so a caller that changes that list afterwards also changes
     * this message.
     */
    public void setProjectLanguages(@Nonnull List<String> projectLanguages) {
        this.projectLanguages = projectLanguages;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public String getScanId() {
        return scanId;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    /**
     * Every field except authToken is listed. String fields are wrapped in single quotes, so an
     * empty repositoryName shows as '' and an unset one as 'null'.
     */
    @Override
    public String toString() {
        return "ProjectEvidenceCollectionRequestMessage {" +
                ", scmType=" + scmType +
                ", scmUrl='" + scmUrl + '\'' +
                ", projectLanguages=" + projectLanguages +
                ", targetType=" + targetType +
                ", target='" + target + '\'' +
                ", repositoryName='" + repositoryName + '\'' +
                ", referenceName='" + referenceName + '\'' +
                ", scanId='" + scanId + '\'' +
                '}';
    }

}
