package com.nortevik.client.hivecommon.jdbc42;

import com.nortevik.client.dsi.core.interfaces.IConnection;
import com.nortevik.client.jdbc.common.SConnection;

/** The JDBC 4.2 connection of the Hive driver. */
public class Hive42Connection extends SConnection
{
    public Hive42Connection(IConnection connection, String url)
    {
        // Adds nothing to SConnection; it only gives the JDBC 4.2 type.
        super(connection, url);
    }
}
