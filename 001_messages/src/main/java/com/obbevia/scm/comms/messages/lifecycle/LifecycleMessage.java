/*
 * Carries a scan id, a stage, a message type and a list of LifecycleIssue objects, and lets a
 * receiver ask whether any issue is fatal. The list starts empty, but setIssues can replace it
 * with any list, including null.
 */
package com.obbevia.scm.comms.messages.lifecycle;

import com.obbevia.engine.common.logging.Stage;
import com.obbevia.scm.comms.messages.AbstractMessage;

import java.util.ArrayList;
import java.util.List;

public class LifecycleMessage extends AbstractMessage {
  private String scanId;
  private Stage stage;
  private LifecycleMessageType messageType;
  /**
   * getIssues returns this same list, so callers can add issues by changing it directly.
   */
  private List<LifecycleIssue> issues = new ArrayList<>();

  /**
   * Stops at the first fatal issue and returns false for an empty list; a null list or a null
   * element throws NullPointerException.
   */
  public boolean containsFatalIssue() {
    for (LifecycleIssue issue : issues) {
      if (issue.isFatal()) {
        return true;
      }
    }
    return false;
  }

  public String getScanId() {
    return scanId;
  }

  public void setScanId(String scanId) {
    this.scanId = scanId;
  }


  public Stage getStage() {
    return stage;
  }

  public void setStage(Stage stage) {
    this.stage = stage;
  }


  public LifecycleMessageType getMessageType() {
    return messageType;
  }

  public void setMessageType(LifecycleMessageType messageType) {
    this.messageType = messageType;
  }


  public List<LifecycleIssue> getIssues() {
    return issues;
  }

  public void setIssues(List<LifecycleIssue> issues) {
    this.issues = issues;
  }

  /**
   * The scanId is left out of this text.
   */
  @Override public String toString() {
    return "LifecycleMessage {"
        + "stage=" + stage
        + ", messageType=" + messageType
        + ", issues=" + issues
        + '}';
  }
}
