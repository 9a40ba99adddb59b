package com.obbevia.scm.core;

/**
 * A group of repositories on an SCM: an organisation or a project.
 */
public class SCMAggregate {

    public static class Builder {

        private String id;
        private String name;
        private boolean admin;

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withAdmin(boolean admin) {
            this.admin = admin;
            return this;
        }

        public SCMAggregate build() {
            return new SCMAggregate(this);
        }

    }

    private String id;
    private String name;
    private boolean admin;

    /**
     * This constructor should not be used for anything other than deserialization. The Builder
     * should be used for all other object creation.
     */
    private SCMAggregate() { }

    private SCMAggregate(Builder builder) {
        id = builder.id;
        name = builder.name;
        admin = builder.admin;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAdmin() {
        return admin;
    }

    @Override
    public String toString() {
        return "SCMAggregate {" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", admin=" + admin +
                '}';
    }
}
