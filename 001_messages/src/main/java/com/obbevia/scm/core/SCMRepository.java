/*
 * Describes one repository as connectors report it and as messages carry it. A Builder gathers the
 * values and build() copies each one, taking a new HashMap of the URLs so that the builder's map
 * and the repository's map stay separate. The private no-argument constructor exists for
 * deserialization. URLs sit in a map keyed by kind, so each kind holds at most one URL.
 */
package com.obbevia.scm.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A repository on an SCM. Its URLs are kept by kind ("http", "ssh", "svn").
 */
public class SCMRepository {

    public static class Builder {

        private String id;
        private String name;
        private String fullName;
        private String description;
        private String language;
        private String primaryBranch;
        /**
         * withUrl puts into this map, so a second call with the same kind replaces the earlier
         * URL.
         */
        private final Map<String, String> urls = new HashMap<>();
        private boolean isPrivate;
        private Date createdAt;
        private Date updatedAt;
        private Date pushedAt;
        /**
         * forks and watchers default to 0 when no with-method sets them; the connector test
         * expects 0 forks for a repository whose data gives none.
         */
        private int forks;
        private int watchers;
        private boolean admin;

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withFullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder withPrimaryBranch(String primaryBranch) {
            this.primaryBranch = primaryBranch;
            return this;
        }

        /**
         * The kind is a free string; the connector test reads the "http", "ssh" and "svn" entries.
         */
        public Builder withUrl(String kind, String url) {
            urls.put(kind, url);
            return this;
        }

        public Builder withIsPrivate(boolean isPrivate) {
            this.isPrivate = isPrivate;
            return this;
        }

        public Builder withCreatedAt(Date createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder withUpdatedAt(Date updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder withPushedAt(Date pushedAt) {
            this.pushedAt = pushedAt;
            return this;
        }

        public Builder withForks(int forks) {
            this.forks = forks;
            return this;
        }

        public Builder withWatchers(int watchers) {
            this.watchers = watchers;
            return this;
        }

        public Builder withAdmin(boolean admin) {
            this.admin = admin;
            return this;
        }

        public SCMRepository build() {
            return new SCMRepository(this);
        }

    }

    private String id;
    private String name;
    private String fullName;
    private String description;
    private String language;
    private String primaryBranch;
    /**
     * The initialiser leaves a deserialized repository with an empty map, not null, when the JSON
     * has no "urls" field.
     */
    private Map<String, String> urls = new HashMap<>();
    /**
     * Ties the field to the JSON name "private", the name Jackson also derives from the
     * isPrivate() getter, so the value is written and read under one key; REPOSITORY in
     * MessagesTest ends with "private":true.
     */
    @JsonProperty("private")
    private boolean isPrivate;
    /**
     * A default ObjectMapper writes these dates as epoch milliseconds: new Date(1000L) appears as
     * "createdAt":1000 in the test JSON.
     */
    private Date createdAt;
    private Date updatedAt;
    private Date pushedAt;
    private int forks;
    private int watchers;
    private boolean admin;

    /**
     * This constructor should not be used for anything other than deserialization. The Builder
     * should be used for all other object creation.
     */
    private SCMRepository() { }

    private SCMRepository(Builder builder) {
        id = builder.id;
        name = builder.name;
        fullName = builder.fullName;
        description = builder.description;
        language = builder.language;
        primaryBranch = builder.primaryBranch;
        // A fresh map, so URLs added to the builder after build() do not reach this repository.
        urls = new HashMap<>(builder.urls);
        isPrivate = builder.isPrivate;
        createdAt = builder.createdAt;
        updatedAt = builder.updatedAt;
        pushedAt = builder.pushedAt;
        forks = builder.forks;
        watchers = builder.watchers;
        admin = builder.admin;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDescription() {
        return description;
    }

    public String getLanguage() {
        return language;
    }

    public String getPrimaryBranch() {
        return primaryBranch;
    }

    /**
     * @return the repository's URLs by kind ("http", "ssh", "svn")
     */
    public Map<String, String> getUrls() {
        // Returns the stored map itself, not a copy, so a caller's changes alter this repository.
        return urls;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Date getPushedAt() {
        return pushedAt;
    }

    public int getForks() {
        return forks;
    }

    public int getWatchers() {
        return watchers;
    }

    public boolean isAdmin() {
        return admin;
    }

    @Override
    public String toString() {
        // Prints only id, fullName and urls; description, dates, counts and flags never show up in
        // this text.
        return "SCMRepository {" +
                "id='" + id + '\'' +
                ", fullName='" + fullName + '\'' +
                ", urls=" + urls +
                '}';
    }
}
