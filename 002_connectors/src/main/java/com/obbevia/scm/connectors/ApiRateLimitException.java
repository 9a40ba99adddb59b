/*
 * Unchecked exception that carries the message of an API rate-limit failure.
 */
package com.obbevia.scm.connectors;

public class ApiRateLimitException extends RuntimeException {
  public ApiRateLimitException(String message) {
    super(message);
  }
}
