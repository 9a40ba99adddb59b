package com.obbevia.scm.connectors;

import com.obbevia.scm.core.SCMType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.kohsuke.github.HttpConnector;

/**
 * SCMConnector for the Github Enterprise API.
 *
 */
public final class GithubEnterpriseConnector extends GithubConnector {

  /**
   * Accept header sent on the requests to the GitHub Enterprise instance,
   * enabling the organization webhooks API.
   */
  private static final String ENABLE_ORG_WEBHOOKS_API_ACCEPT_HEADER =
      "application/vnd.github.sersi-preview+json";

  /**
   * @param endpointUrl the URL of the GitHub Enterprise (GHE) instance.
   */
  public GithubEnterpriseConnector(String endpointUrl, Proxy proxy) {
    super(endpointUrl, proxy);
  }

  @Override
  public String getConnectorDescription() {
    return "Connector for the Github Enterprise API.";
  }

  @Override
  public SCMType getConnectorType() {
    return SCMType.GITHUBENTERPRISE;
  }

  @Override
  HttpConnector customConnector() {
    return
      new HttpConnector() {
        @Override
        public HttpURLConnection connect(URL url) throws IOException {
          final URLConnection connection;

          if (proxy == null) {
            connection = url.openConnection();
          } else {
            connection = url.openConnection(proxy);
          }

          connection.setRequestProperty("Accept", ENABLE_ORG_WEBHOOKS_API_ACCEPT_HEADER);
          return (HttpURLConnection) connection;
        }
      };
  }
}
