/*
 * Builds JDBC 4.2 connection, metadata and statement objects, using the Hive wrapper types where
 * it can and falling back to the base JDBC 4.2 factory otherwise. Every connection made here is a
 * Hive42Connection, so metadata requested for such a connection is always Hive-specific. The
 * statement builders check whether the core statement is a HiveJDBCStatement. When it is, they
 * record on that same object which kind of JDBC statement wraps it, and only then build the
 * wrapper. Callable statements get no special handling.
 */
package com.nortevik.client.spark.jdbc;

import com.nortevik.client.dsi.core.interfaces.IConnection;
import com.nortevik.client.dsi.core.interfaces.IStatement;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.jdbc42.Hive42Connection;
import com.nortevik.client.hivecommon.jdbc42.Hive42DatabaseMetaData;
import com.nortevik.client.hivecommon.jdbc42.Hive42PreparedStatement;
import com.nortevik.client.hivecommon.jdbc42.Hive42Statement;
import com.nortevik.client.jdbc.common.SCallableStatement;
import com.nortevik.client.jdbc.common.SConnection;
import com.nortevik.client.jdbc.common.SDatabaseMetaData;
import com.nortevik.client.jdbc.common.SPreparedStatement;
import com.nortevik.client.jdbc.common.SStatement;
import com.nortevik.client.jdbc.jdbc42.JDBC42ObjectFactory;
import com.nortevik.client.support.ILogger;

import java.sql.SQLException;

public class SparkJDBCObjectFactory extends JDBC42ObjectFactory {
  protected SCallableStatement createCallableStatement(String procName,
                                                       IStatement originalStmt,
                                                       SConnection connection,
                                                       int stmtHandle) throws SQLException {
    // Passes straight to the base factory, so callable statements get no Hive wrapper and no
    // statement type is set.
    return super.createCallableStatement(procName, originalStmt, connection, stmtHandle);
  }

  protected SConnection createConnection(IConnection connection, String url) throws SQLException {
    // The URL and the core connection are passed through unchanged, whatever the type of the core
    // connection.
    return new Hive42Connection(connection, url);
  }

  protected SDatabaseMetaData createDatabaseMetaData(SConnection connection, ILogger mySYSLogger)
      throws SQLException {
    // Connections built by createConnection above always pass this check; any other connection
    // falls through to the base factory.
    if (connection instanceof Hive42Connection) {
      return new Hive42DatabaseMetaData(connection, mySYSLogger);
    }
    return super.createDatabaseMetaData(connection, mySYSLogger);
  }

  protected SPreparedStatement createPreparedStatement(String sql,
                                                       IStatement originalStmt,
                                                       SConnection connection,
                                                       int stmtHandle) throws SQLException {
    if (originalStmt instanceof HiveJDBCStatement) {
      ((HiveJDBCStatement) originalStmt).m_statementType =
          HiveJDBCStatement.StatementType.PREPARED_STATEMENT;
      return new Hive42PreparedStatement(sql, (HiveJDBCStatement) originalStmt,
                                         connection, stmtHandle);
    }
    return super.createPreparedStatement(sql, originalStmt, connection, stmtHandle);
  }

  protected SStatement createStatement(IStatement originalStmt, SConnection connection,
                                       int stmtHandle) throws SQLException {
    if (originalStmt instanceof HiveJDBCStatement) {
      ((HiveJDBCStatement) originalStmt).m_statementType =
          HiveJDBCStatement.StatementType.STATEMENT;
      return new Hive42Statement((HiveJDBCStatement) originalStmt, connection, stmtHandle);
    }
    // Statements that are not Hive statements are wrapped by the base factory, and their type
    // field is left untouched.
    return super.createStatement(originalStmt, connection, stmtHandle);
  }
}
