/*
 * Only forwards to SPreparedStatement, but its constructor narrows the core statement to a
 * HiveJDBCStatement, so only a Hive core statement can back it.
 */
package com.nortevik.client.hivecommon.jdbc42;

import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.jdbc.common.SConnection;
import com.nortevik.client.jdbc.common.SPreparedStatement;

/** The JDBC 4.2 prepared statement of the Hive driver. */
public class Hive42PreparedStatement extends SPreparedStatement
{
    public Hive42PreparedStatement(String sql, HiveJDBCStatement statement, SConnection connection, int stmtHandle)
    {
        super(sql, statement, connection, stmtHandle);
    }
}
