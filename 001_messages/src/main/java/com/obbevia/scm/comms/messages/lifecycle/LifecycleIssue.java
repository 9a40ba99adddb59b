package com.obbevia.scm.comms.messages.lifecycle;

/**
 * Records one issue as text, optional details and a fatal flag, stamped with its creation time in
 * milliseconds; LifecycleMessage collects these and reads the flag.
 */
public class LifecycleIssue {
  /**
   * This is fixed at construction and has no setter, so it marks when the object was built.
   */
  private final long timestamp = System.currentTimeMillis();
  private String issue;
  private String details;
  private boolean isFatal;

  public long getTimestamp() {
    return timestamp;
  }

  public String getIssue() {
    return issue;
  }

  public void setIssue(String issue) {
    this.issue = issue;
  }

  public boolean isFatal() {
    return isFatal;
  }

  public void setFatal(boolean fatal) {
    isFatal = fatal;
  }

  public String getDetails() {
    return details;
  }

  public void setDetails(String details) {
    this.details = details;
  }

  /**
   * The details are left out of this text.
   */
  @Override  public String toString() {
    return "LifecycleIssue {"
        + "timestamp=" + timestamp
        + ", issue='" + issue + '\''
        + ", isFatal=" + isFatal
        + '}';
  }
}
