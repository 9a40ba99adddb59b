/*
 * Request pairing a scan id with a ComponentMethodMapper. Jackson tags it with its class name in
 * "@class".
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obbevia.api.data.methods.ComponentMethodMapper;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class VulnerableMethodsScanRequest extends AbstractMessage {

    private String scanId;

    @JsonProperty
    private ComponentMethodMapper vulnerableMethods;

    /**
     * Starts with a new mapper, and callers work on the instance returned by the getter.
     */
    public VulnerableMethodsScanRequest() {
        vulnerableMethods = new ComponentMethodMapper();
    }

    public ComponentMethodMapper getVulnerableMethods() {
        return vulnerableMethods;
    }

    public String getScanId() {
        return scanId;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }
}
