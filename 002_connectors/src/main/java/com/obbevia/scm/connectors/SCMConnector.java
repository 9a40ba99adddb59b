package com.obbevia.scm.connectors;

import com.google.common.collect.ImmutableSet;
import com.obbevia.scm.core.SCMAggregate;
import com.obbevia.scm.core.SCMAuth;
import com.obbevia.scm.core.SCMPermissions;
import com.obbevia.scm.core.SCMRepository;
import com.obbevia.scm.core.SCMTarget;
import com.obbevia.scm.core.SCMType;
import com.obbevia.scm.core.SCMWebhook;
import com.obbevia.scm.core.WebhookEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Set;

/**
 * Generic interface for SCM systems.
 *
 */
public interface SCMConnector {

  /**
   * Return a human readable description of the connector.
   *
   * @return String
   */
  String getConnectorDescription();

  /**
   * Return the SCM type for this connector.
   *
   * @return SCMType
   */
  SCMType getConnectorType();

  /**
   * Retrieve a specific repo.
   *
   * @param auth auth
   * @param target target
   * @param repoId repo id
   * @return SCMRepository
   * @throws IOException thrown on IO exception
   */
  SCMRepository getRepo(SCMAuth auth, SCMTarget target, String repoId) throws IOException;

  /**
   * Return the list of aggregates for the auth token.
   *
   * @param auth auth
   * @return List
   * @throws IOException thrown on IO exception
   */
  List<SCMAggregate> listAggregates(SCMAuth auth, SCMTarget target) throws IOException;

  /**
   * Return a list of available repositories.
   *
   * @param auth auth
   * @return list of SCMRepository instances
   */
  List<SCMRepository> listRepositories(SCMAuth auth, SCMTarget target) throws IOException;

  /**
   * Get the supported features.
   *
   * @return set of the SCMFeatures this connector supports.
   */
  ImmutableSet<SCMFeature> getFeatures();

  /**
   * Get an input stream for the specified path.
   *
   * <p>This method will use the most recent revision of the file.
   *
   * @param auth auth
   * @param target target
   * @param repoId repo id
   * @param path file
   * @return InputStream of the file
   * @throws IOException thrown on IO exception
   */
  InputStream getFile(SCMAuth auth, SCMTarget target, String repoId, String path)
      throws IOException;

  /**
   * Get an input stream for the specified path.
   *
   * @param auth auth
   * @param target target
   * @param repoId repo id
   * @param path file
   * @param version version
   * @return InputStream of the file
   * @throws IOException thrown on IO exception
   */
  InputStream getFile(SCMAuth auth, SCMTarget target, String repoId, String path, String version)
      throws IOException;

  /**
   * List files within a folder.
   *
   * @param auth auth
   * @param target target
   * @param repoId repo id
   * @param dir dir
   * @return List of file names
   * @throws IOException thrown on IO exception
   */
  List<String> listFiles(SCMAuth auth, SCMTarget target, String repoId, String dir, String version)
      throws IOException;

  /**
   * List folders within a directory.
   *
   * @param auth auth
   * @param target target
   * @param repoId repo id
   * @param dir dir
   * @param version version
   * @return List of folder names
   * @throws IOException thrown on IO exception
   */
  List<String> listFolders(SCMAuth auth, SCMTarget target, String repoId, String dir, String version)
      throws IOException;

  /**
   * Search for files with name filePattern.
   *
   * @param auth auth
   * @param target target
   * @param repoId repo id
   * @param filePattern filePattern
   * @return list of file paths
   * @throws IOException thrown on IO exception
   */
  List<String> searchByName(SCMAuth auth, SCMTarget target, String repoId, String filePattern)
      throws IOException;

  /**
   * Search for files with extension extension.
   *
   * @param auth auth
   * @param target target
   * @param repoId repoId
   * @param extension extension
   * @return list of file paths
   * @throws IOException thrown on IO exception
   */
  List<String> searchByExtension(SCMAuth auth, SCMTarget target, String repoId, String extension)
      throws IOException;

  /**
   * Create a webhook.
   *
   * @param auth auth
   * @param target target
   * @param repoUrl repo url
   * @param payloadUrl payload url
   * @param secret secret
   * @param events events
   * @return webhook
   * @throws IOException thrown on IO exception
   */
  SCMWebhook createWebhook(
      SCMAuth auth,
      SCMTarget target,
      String repoUrl,
      URI payloadUrl,
      String secret,
      Set<WebhookEvent> events)
      throws IOException;

  /**
   * Delete the webhook with id.
   *
   * @param auth auth
   * @param target target
   * @param repoUrl repoUrl
   * @param id webhook id
   * @throws IOException thrown on IO exception
   */
  void deleteWebhook(SCMAuth auth, SCMTarget target, String repoUrl, String id) throws IOException;

  /**
   * Determine which SCM permissions are available from the token.
   *
   * @param auth auth
   * @param targets targets
   * @return the permissions granted to the token
   * @throws IOException thrown on IO exception
   */
  SCMPermissions validateSCMPermissions(SCMAuth auth, List<SCMTarget> targets) throws IOException;
}
