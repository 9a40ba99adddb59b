/*
 * Response carrying a scan id and a ComponentMethodMapper. Jackson tags it with its class name in
 * "@class".
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obbevia.api.data.methods.ComponentMethodMapper;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class VulnerableMethodsScanResponse extends AbstractMessage {

	private String scanId;
	
    /**
     * Has no setter, so callers change it only through the object returned by
     * getVulnerableMethods.
     */
    private ComponentMethodMapper vulnerableMethods;

    public VulnerableMethodsScanResponse() {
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
