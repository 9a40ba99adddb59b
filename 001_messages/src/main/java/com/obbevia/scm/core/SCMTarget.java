package com.obbevia.scm.core;

/**
 * What a call is aimed at: a collection (organisation, project) or an individual, by name.
 */
public class SCMTarget {

    private final TargetType type;
    private final String name;

    public SCMTarget(TargetType type, String name) {
        this.type = type;
        this.name = name;
    }

    public TargetType getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
