/*
 * Heartbeat naming an SCM type and stamped with the time the object was created. Jackson tags it
 * with its class name in "@class".
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obbevia.scm.core.SCMType;

import java.util.Date;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class HeartbeatMessage extends AbstractMessage {

    /**
     * Either constructor sets this to the creation time. When Jackson reads a message whose JSON
     * carries a timestamp, the setter replaces it with the sent value.
     */
    private Date timestamp = new Date();

    private SCMType scmType;

    public HeartbeatMessage(SCMType type) {
        super();
        this.scmType = type;
    }

    /**
     * Leaves scmType null. Jackson needs this constructor because it creates the object empty and
     * then applies the setters.
     */
    public HeartbeatMessage(){}

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public SCMType getScmType() {
        return scmType;
    }

    public void setScmType(SCMType scmType) {
        this.scmType = scmType;
    }

    @Override
    public String toString() {
        return "HeartbeatMessage {" +
                "timestamp=" + timestamp +
                ", scmType=" + scmType +
                '}';
    }
}
