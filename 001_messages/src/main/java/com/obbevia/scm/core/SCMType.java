/*
 * The kinds of SCM; messages carry them in JSON by constant name.
 */
package com.obbevia.scm.core;

public enum SCMType {
    GITHUB, GITHUBENTERPRISE, STASH
}
