/*
 * Tells whether an SCMTarget's name is a collection or an individual.
 */
package com.obbevia.scm.core;

public enum TargetType {
    COLLECTION, INDIVIDUAL
}
