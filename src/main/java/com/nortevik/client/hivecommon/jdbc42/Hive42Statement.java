/*
 * Forwards to SStatement unchanged, except that its constructor accepts only a HiveJDBCStatement
 * as the core statement; the handle and connection pass through.
 */
package com.nortevik.client.hivecommon.jdbc42;

import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.jdbc.common.SConnection;
import com.nortevik.client.jdbc.common.SStatement;

/** The JDBC 4.2 statement of the Hive driver. */
public class Hive42Statement extends SStatement
{
    public Hive42Statement(HiveJDBCStatement statement, SConnection connection, int stmtHandle)
    {
        super(statement, connection, stmtHandle);
    }
}
