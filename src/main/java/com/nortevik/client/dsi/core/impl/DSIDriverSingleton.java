package com.nortevik.client.dsi.core.impl;

import com.nortevik.client.dsi.core.interfaces.IDriver;

/** Holds the driver of this process; a driver registers itself here when it is made. */
public final class DSIDriverSingleton
{
    /**
     * The field is volatile so that a driver registered on one thread is seen on others; the last
     * driver made wins.
     */
    private static volatile IDriver s_driver;

    private DSIDriverSingleton() {}

    public static IDriver getInstance()
    {
        // This is null until some driver has been made.
        return s_driver;
    }

    public static void setInstance(IDriver driver)
    {
        s_driver = driver;
    }
}
