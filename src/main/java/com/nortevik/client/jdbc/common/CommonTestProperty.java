package com.nortevik.client.jdbc.common;

/** Test-only behaviours that a connection can switch on. */
public enum CommonTestProperty
{
    /**
     * The default: no test behaviour is on.
     */
    None,
    EnableTestResultFileListLimit
}
