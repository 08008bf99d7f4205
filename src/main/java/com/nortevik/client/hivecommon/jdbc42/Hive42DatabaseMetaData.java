/*
 * Adds no behaviour of its own: the constructor passes the connection and logger straight to
 * SDatabaseMetaData.
 */
package com.nortevik.client.hivecommon.jdbc42;

import com.nortevik.client.jdbc.common.SConnection;
import com.nortevik.client.jdbc.common.SDatabaseMetaData;
import com.nortevik.client.support.ILogger;

/** The JDBC 4.2 metadata of a Hive connection. */
public class Hive42DatabaseMetaData extends SDatabaseMetaData
{
    public Hive42DatabaseMetaData(SConnection connection, ILogger logger)
    {
        super(connection, logger);
    }
}
