/*
 * Error description made of a title, details and a captured stack-trace text. It is built through
 * the nested Builder, or in one step from a Throwable by fromThrowable. There are no setters and
 * both constructors are private, so code outside the class creates instances only through the
 * Builder.
 */
package com.obbevia.scm.comms.messages;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SCMError {

    public static class Builder {

        private String title;
        private String details;
        private String stackTrace;

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withDetails(String details) {
            this.details = details;
            return this;
        }

        /**
         * Renders the throwable's printStackTrace output, including any cause chain, into a
         * StringWriter and keeps the resulting text.
         */
        public Builder withStackTrace(Throwable t) {
            StringWriter sw = new StringWriter();
            try (PrintWriter pw = new PrintWriter(sw)) {
                t.printStackTrace(pw);
                stackTrace = sw.toString();
            }
            return this;
        }

        public SCMError build() {
            return new SCMError(this);
        }

    }

    /**
     * The throwable's message becomes the title, so the title is null when the throwable was
     * created without a message; details stay null.
     */
    public static SCMError fromThrowable(Throwable t) {
        return new Builder().withTitle(t.getMessage()).withStackTrace(t).build();
    }

    private String title;
    private String details;
    private String stackTrace;

    /**
     * This constructor should not be used for anything other than deserialization. The Builder
     * should be used for all other object creation.
     */
    private SCMError() { }

    /**
     * Copies the builder's three strings, so later calls on the same builder do not change an
     * SCMError that was already built.
     */
    private SCMError(Builder builder) {
        title = builder.title;
        details = builder.details;
        stackTrace = builder.stackTrace;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public String getStackTrace() {
        return stackTrace;
    }

}
