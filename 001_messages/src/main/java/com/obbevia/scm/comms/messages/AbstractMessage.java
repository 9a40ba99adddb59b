package com.obbevia.scm.comms.messages;

/**
 * Base of the messages exchanged by the back end's services. A message may carry the error
 * that its sender met.
 */
public abstract class AbstractMessage {

    private SCMError error;

    public SCMError getError() {
        return error;
    }

    public void setError(SCMError error) {
        this.error = error;
    }
}
