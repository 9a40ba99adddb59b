/*
 * Carries one SCMRepository inside messages; the no-argument constructor and setter let Jackson
 * rebuild it when reading.
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.obbevia.scm.core.SCMRepository;

public class Repository {

    @JsonUnwrapped
    private SCMRepository repository;

    public Repository() { }

    public Repository(SCMRepository repository) {
        this.repository = repository;
    }

    public SCMRepository getRepository() {
        return repository;
    }

    public void setRepository(SCMRepository repository) {
        this.repository = repository;
    }

    @Override
    public String toString() {
        return "Repository {" +
                "repository=" + repository +
                '}';
    }
}
