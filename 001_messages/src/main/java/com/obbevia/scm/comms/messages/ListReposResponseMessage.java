/*
 * Response listing Repository objects for one SCM type. Jackson tags it with its class name in
 * "@class" for typed reading.
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obbevia.scm.core.SCMType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class ListReposResponseMessage extends AbstractMessage {

    private SCMType scmType;
    private List<Repository> repositories;

    /**
     * An empty ArrayList from the start, so callers can add entries through getRepositories()
     * without setting a list first.
     */
    public ListReposResponseMessage() {
        repositories = new ArrayList<>();
    }

    @Nonnull
    public List<Repository> getRepositories() {
        return repositories;
    }

    public void setRepositories(@Nonnull List<Repository> repositories) {
        this.repositories = repositories;
    }

    public SCMType getScmType() {
        return scmType;
    }

    public void setScmType(SCMType scmType) {
        this.scmType = scmType;
    }

    @Override
    public String toString() {
        return "ListReposResponseMessage {" +
                "scmType=" + scmType +
                ", repositories=" + repositories +
                '}';
    }
}
