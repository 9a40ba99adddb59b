package com.obbevia.scm.connectors;

import com.obbevia.scm.core.SCMType;

import java.net.Proxy;

/**
 * A factory class used to obtain {@link SCMConnector} instances.
 *
 */
public final class SCMConnectorFactory {

  /**
   * Create a connector of the desired type.
   *
   * @param scmType SCM type
   * @param scmEndpoint endpoint
   * @return SCMConnector
   */
  public static SCMConnector createConnector(SCMType scmType, String scmEndpoint, Proxy proxy) {
    switch (scmType) {
      case GITHUBENTERPRISE:
        if (scmEndpoint == null) {
          throw new IllegalArgumentException("GitHub Enterprise requires an endpoint");
        }
        return new GithubEnterpriseConnector(scmEndpoint, proxy);
      case GITHUB:
        return new GithubConnector(proxy);
      case STASH:
        return new StashConnector(scmEndpoint);
      default:
        return null;
    }
  }

  private SCMConnectorFactory() {
  }
}
