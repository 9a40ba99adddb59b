package com.obbevia.scm.connectors;

/**
 * Generic feature available on an SCM host.
 *
 */
public enum SCMFeature {
  /** Reports if a provider can list repositories. */
  LIST_REPOSITORIES,

  /** Reports if a provider can pull files from individual revisions. */
  PULL_INDIVIDUAL_FILES,

  /** Reports if a provider supports organizations. */
  @Deprecated
  ORGANIZATIONS,

  /** Reports if a provider supports group membership of repositories. */
  AGGREGATORS,

  /** Reports if a provider can list files in a directory. */
  LIST_FILES,

  /** Reports if a SCM supports searching files by name or extension. */
  SEARCH,

  /** Reports if the API rate limit information can be retrieved. */
  API_LIMITS,

  WEBHOOKS
}
