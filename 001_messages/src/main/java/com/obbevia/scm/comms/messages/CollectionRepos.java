/*
 * Holds one SCMAggregate alongside a list of Repository objects, as a plain bean that Jackson
 * writes and reads.
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.obbevia.scm.core.SCMAggregate;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class CollectionRepos {

    /**
     * Jackson writes the aggregate's properties at the same level as repositories rather than
     * under a nested object, and reads them back the same way.
     */
    @JsonUnwrapped
    private SCMAggregate aggregate;
    private List<Repository> repositories;

    /**
     * The list starts empty so getRepositories keeps its non-null promise before any setter runs.
     */
    public CollectionRepos() {
        repositories = new ArrayList<>();
    }

    public SCMAggregate getAggregate() {
        return aggregate;
    }

    public void setAggregate(SCMAggregate aggregate) {
        this.aggregate = aggregate;
    }

    @Nonnull
    public List<Repository> getRepositories() {
        return repositories;
    }

    public void setRepositories(@Nonnull List<Repository> repositories) {
        this.repositories = repositories;
    }
}
