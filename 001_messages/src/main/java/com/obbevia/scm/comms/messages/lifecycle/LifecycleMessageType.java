/*
 * Names the four kinds that a LifecycleMessage's messageType can take.
 */
package com.obbevia.scm.comms.messages.lifecycle;

public enum LifecycleMessageType {
  START, END, ISSUE, CANCELLED
}
