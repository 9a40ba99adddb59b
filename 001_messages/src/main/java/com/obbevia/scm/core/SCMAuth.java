/*
 * Holds one credential form per instance: the one-argument constructor sets only the token, and
 * the two-argument one sets only username and password, leaving the other fields null; all three
 * fields are final.
 */
package com.obbevia.scm.core;

/**
 * Credentials for an SCM: an auth token, or a username and password.
 */
public class SCMAuth {

    private final String authToken;
    private final String username;
    private final String password;

    public SCMAuth(String authToken) {
        this.authToken = authToken;
        this.username = null;
        this.password = null;
    }

    public SCMAuth(String username, String password) {
        this.authToken = null;
        this.username = username;
        this.password = password;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
