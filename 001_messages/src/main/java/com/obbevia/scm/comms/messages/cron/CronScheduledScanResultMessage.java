/*
 * A mutable message object that reports an imported repo count, a scan repo count and a
 * next-request date through plain accessors, with no validation.
 */
package com.obbevia.scm.comms.messages.cron;

import com.obbevia.scm.comms.messages.AbstractMessage;

import java.util.Date;

public class CronScheduledScanResultMessage extends AbstractMessage {
  /**
   * This count is boxed, so it stays null until set, while scanRepoCount defaults to 0.
   */
  private Integer importedRepoCount;
  private int scanRepoCount;
  private Date nextRequestDate;

  public Integer getImportedRepoCount() {
    return importedRepoCount;
  }

  public void setImportedRepoCount(Integer importedRepoCount) {
    this.importedRepoCount = importedRepoCount;
  }

  public int getScanRepoCount() {
    return scanRepoCount;
  }

  public void setScanRepoCount(int scanRepoCount) {
    this.scanRepoCount = scanRepoCount;
  }

  public Date getNextRequestDate() {
    return nextRequestDate;
  }

  public void setNextRequestDate(Date nextRequestDate) {
    this.nextRequestDate = nextRequestDate;
  }
}
