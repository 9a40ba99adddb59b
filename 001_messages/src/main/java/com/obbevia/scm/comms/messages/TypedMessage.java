package com.obbevia.scm.comms.messages;

import com.obbevia.scm.core.SCMType;

/**
 * Implemented by messages which reference an SCM
 */
public interface TypedMessage {
    SCMType getScmType();
}
