package com.obbevia.engine.common.logging;

/**
 * The stages of a scan that this module's messages report on.
 */
public enum Stage {
    EVIDENCE_COLLECTION, VULNERABLE_METHODS_SCAN
}
