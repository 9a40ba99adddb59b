/*
 * Records which kinds of SCM access a token has, as six boolean flags, together with the
 * aggregates it can reach. Values come in through the Builder, and build() copies each flag and
 * copies the aggregate list into a new ArrayList, so the builder and the built object never share
 * a list. The private no-argument constructor leaves every flag false and the list empty for
 * deserialization. getAggregates returns the stored list itself, so a caller's changes to it show
 * up in this object.
 */
package com.obbevia.scm.core;

import java.util.ArrayList;
import java.util.List;

/**
 * What an SCM token is allowed to do, with the aggregates it can see.
 */
public class SCMPermissions {

    public static class Builder {

        /**
         * Every flag starts false, so any flag that no with-method sets comes out false in the
         * built object.
         */
        private boolean privateRepoAccess;
        private boolean deployments;
        private boolean commits;
        private boolean orgTeam;
        private boolean repoWebhooks;
        private boolean orgWebhooks;
        /**
         * Final list that addAggregates appends to: two calls accumulate both lists, and duplicate
         * aggregates are kept.
         */
        private final List<SCMAggregate> aggregates = new ArrayList<>();

        public Builder withPrivateRepoAccess(boolean privateRepoAccess) {
            this.privateRepoAccess = privateRepoAccess;
            return this;
        }

        public Builder withDeployments(boolean deployments) {
            this.deployments = deployments;
            return this;
        }

        public Builder withCommits(boolean commits) {
            this.commits = commits;
            return this;
        }

        public Builder withOrgTeam(boolean orgTeam) {
            this.orgTeam = orgTeam;
            return this;
        }

        public Builder withRepoWebhooks(boolean repoWebhooks) {
            this.repoWebhooks = repoWebhooks;
            return this;
        }

        public Builder withOrgWebhooks(boolean orgWebhooks) {
            this.orgWebhooks = orgWebhooks;
            return this;
        }

        /**
         * Appends rather than replaces; a null list makes ArrayList.addAll throw
         * NullPointerException.
         */
        public Builder addAggregates(List<SCMAggregate> aggregates) {
            this.aggregates.addAll(aggregates);
            return this;
        }

        public SCMPermissions build() {
            return new SCMPermissions(this);
        }

    }

    private boolean privateRepoAccess;
    private boolean deployments;
    private boolean commits;
    private boolean orgTeam;
    private boolean repoWebhooks;
    private boolean orgWebhooks;
    /**
     * The initialiser means a deserialized object whose JSON has no "aggregates" field still holds
     * an empty, non-null list.
     */
    private List<SCMAggregate> aggregates = new ArrayList<>();

    /**
     * This constructor should not be used for anything other than deserialization. The Builder
     * should be used for all other object creation.
     */
    private SCMPermissions() { }

    private SCMPermissions(Builder builder) {
        privateRepoAccess = builder.privateRepoAccess;
        deployments = builder.deployments;
        commits = builder.commits;
        orgTeam = builder.orgTeam;
        repoWebhooks = builder.repoWebhooks;
        orgWebhooks = builder.orgWebhooks;
        // Copying here keeps later addAggregates calls on a reused builder from changing objects
        // it already built.
        aggregates = new ArrayList<>(builder.aggregates);
    }

    public boolean isPrivateRepoAccess() {
        return privateRepoAccess;
    }

    public boolean isDeployments() {
        return deployments;
    }

    public boolean isCommits() {
        return commits;
    }

    public boolean isOrgTeam() {
        return orgTeam;
    }

    public boolean isRepoWebhooks() {
        return repoWebhooks;
    }

    public boolean isOrgWebhooks() {
        return orgWebhooks;
    }

    public List<SCMAggregate> getAggregates() {
        return aggregates;
    }

    @Override
    public String toString() {
        // Prints every flag and the aggregates, each aggregate through its own toString.
        return "SCMPermissions {" +
                "privateRepoAccess=" + privateRepoAccess +
                ", deployments=" + deployments +
                ", commits=" + commits +
                ", orgTeam=" + orgTeam +
                ", repoWebhooks=" + repoWebhooks +
                ", orgWebhooks=" + orgWebhooks +
                ", aggregates=" + aggregates +
                '}';
    }
}
