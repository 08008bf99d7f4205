package com.nortevik.client.dsi.core.interfaces;

import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.Locale;

/** The driver as the layers above it see it. */
public interface IDriver
{
    /** Property key of the driver's version. */
    int DSI_DRIVER_VERSION = 5;

    /**
     * HiveJDBCCommonDriver throws ErrorException for a key other than DSI_DRIVER_VERSION.
     */
    Variant getProperty(int key) throws ErrorException;

    Locale getLocale();
}
