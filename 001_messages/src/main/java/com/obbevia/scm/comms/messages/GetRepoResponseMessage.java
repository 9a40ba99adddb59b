/*
 * Response carrying one Repository and an autocreate flag. Jackson tags it with its class name in
 * "@class" for typed reading.
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class GetRepoResponseMessage extends AbstractMessage {

    /**
     * False by default; JSON that lacks this field keeps it false.
     */
    private boolean autocreate;
    /**
     * Null until set, in which case toString prints "repository=null".
     */
    private Repository repository;

    public GetRepoResponseMessage() {
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public boolean getAutocreate() {
        return autocreate;
    }

    public void setAutocreate(boolean autocreate) {
        this.autocreate = autocreate;
    }

    @Override
    public String toString() {
        return "GetRepoResponseMessage {" +
                "autocreate=" + autocreate +
                ", repository=" + repository +
                '}';
    }
}
