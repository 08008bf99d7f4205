/*
 * Checks which wrapper class SparkJDBCObjectFactory picks from the runtime type of the object it
 * is given. A HiveJDBCStatement yields the Hive42 statement classes and has its m_statementType
 * set to match, any other IStatement yields the plain SStatement and SPreparedStatement, and only
 * a Hive42Connection gets Hive42DatabaseMetaData. Classes are compared with assertSame on
 * getClass(), so a subclass of the expected class would fail.
 */
package com.nortevik.client.spark.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.nortevik.client.dsi.core.interfaces.IStatement;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.jdbc42.Hive42Connection;
import com.nortevik.client.hivecommon.jdbc42.Hive42DatabaseMetaData;
import com.nortevik.client.hivecommon.jdbc42.Hive42PreparedStatement;
import com.nortevik.client.hivecommon.jdbc42.Hive42Statement;
import com.nortevik.client.jdbc.common.SConnection;
import com.nortevik.client.jdbc.common.SDatabaseMetaData;
import com.nortevik.client.jdbc.common.SPreparedStatement;
import com.nortevik.client.jdbc.common.SStatement;

import org.junit.jupiter.api.Test;

class SparkJDBCObjectFactoryTest
{
    private final SparkJDBCObjectFactory m_factory = new SparkJDBCObjectFactory();

    @Test
    void hiveStatementsAreWrappedWithTheirTypeAndOthersGetTheDefaults() throws Exception
    {
        // The connection is made with a null first argument and is only passed on as the parent of
        // the statements below.
        SConnection connection = m_factory.createConnection(null, "url");
        HiveJDBCStatement statement = new HiveJDBCStatement();
        // The same HiveJDBCStatement is reused, so each type check after a create sees the value
        // that call set: STATEMENT first, then PREPARED_STATEMENT.
        assertSame(Hive42Statement.class, m_factory.createStatement(statement, connection, 1).getClass());
        assertEquals(HiveJDBCStatement.StatementType.STATEMENT, statement.m_statementType);
        assertSame(Hive42PreparedStatement.class,
            m_factory.createPreparedStatement("SELECT 1", statement, connection, 2).getClass());
        assertEquals(HiveJDBCStatement.StatementType.PREPARED_STATEMENT, statement.m_statementType);

        // An anonymous class with no overrides compiles only because IStatement has no abstract
        // methods. It represents any statement that is not a HiveJDBCStatement.
        IStatement other = new IStatement() {};
        assertSame(SStatement.class, m_factory.createStatement(other, connection, 3).getClass());
        assertSame(SPreparedStatement.class, m_factory.createPreparedStatement("SELECT 1", other, connection, 4).getClass());
    }

    @Test
    void onlyAHiveConnectionGetsHiveMetadata() throws Exception
    {
        assertSame(Hive42DatabaseMetaData.class,
            m_factory.createDatabaseMetaData(new Hive42Connection(null, "url"), null).getClass());
        // A plain SConnection built with the same arguments gets the default SDatabaseMetaData, so
        // the choice goes by connection class alone.
        assertSame(SDatabaseMetaData.class,
            m_factory.createDatabaseMetaData(new SConnection(null, "url"), null).getClass());
    }
}
