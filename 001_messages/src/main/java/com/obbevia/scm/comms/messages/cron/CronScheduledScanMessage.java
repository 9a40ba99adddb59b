/*
 * A mutable message object that extends AbstractMessage and holds a cron expression string and a
 * next-request date; nothing here parses or checks either value.
 */
package com.obbevia.scm.comms.messages.cron;

import com.obbevia.scm.comms.messages.AbstractMessage;

import java.util.Date;

public class CronScheduledScanMessage extends AbstractMessage {
  private String cronExpression;
  private Date nextRequestDate;

  public String getCronExpression() {
    return cronExpression;
  }

  public void setCronExpression(String cronExpression) {
    this.cronExpression = cronExpression;
  }

  public Date getNextRequestDate() {
    return nextRequestDate;
  }

  public void setNextRequestDate(Date nextRequestDate) {
    this.nextRequestDate = nextRequestDate;
  }

  /**
   * The expression is quoted, the date is printed in Date's default format, and unset fields
   * appear as null.
   */
  @Override  public String toString() {
    return "CronScheduledScanMessage {"
        + "cronExpression='" + cronExpression + '\''
        + ", nextRequestDate=" + nextRequestDate
        + '}';
  }
}
