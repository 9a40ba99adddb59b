/*
 * Response holding an SCM type and an SCMPermissions value. Jackson tags it with its class name in
 * "@class" so a reader can rebuild it from JSON.
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obbevia.scm.core.SCMPermissions;
import com.obbevia.scm.core.SCMType;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class GatherPermissionsResponseMessage extends AbstractMessage {

    private SCMType scmType;

    private SCMPermissions permissions;

    /**
     * Both fields start null until the caller or Jackson fills them through the setters.
     */
    public GatherPermissionsResponseMessage() {
    }

    public SCMPermissions getPermissions() {
        return permissions;
    }

    public void setPermissions(SCMPermissions permissions) {
        this.permissions = permissions;
    }

    public SCMType getScmType() {
        return scmType;
    }

    public void setScmType(SCMType scmType) {
        this.scmType = scmType;
    }

    @Override
    public String toString() {
        return "GatherPermissionsResponseMessage {" +
                "scmType=" + scmType +
                ", permissions=" + permissions +
                '}';
    }
}
