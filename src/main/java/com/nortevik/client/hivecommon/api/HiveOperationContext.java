package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.telemetry.TelemetryExecContext;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.nortevik.client.support.ILogger;

import java.util.List;

/** The state of one operation on the server, from its execution to its close. */
public class HiveOperationContext
{
    public final HiveJDBCSettings m_settings;

    /**
     * This is set by executeStatement and is null until then.
     */
    public ILogger m_logger;

    /**
     * closeOperation takes the operation handle from this response.
     */
    public TExecuteStatementResp m_executeResponse;

    /** The fetch request of this operation, made at execution and reused by each fetch. */
    public TFetchResultsReq m_fetchResultsReq;

    /**
     * This is empty rather than null when the server sent no schema.
     */
    public List<TColumnDesc> m_rsMdColumns;

    public boolean m_isLz4Compressed;

    public boolean m_isStagingOperation;

    /** Set once a fetch answers with result links instead of rows. */
    public boolean m_isServerReturnedResultLinks;

    /**
     * This is true from a successful execution until closeOperation.
     */
    public boolean m_hasOpenOperation;

    /**
     * It starts as the handle's hasResultSet, then follows each fetch's hasMoreRows.
     */
    public boolean m_serverHasMoreRows;

    /** Id of the statement on the server, as telemetry reports it. */
    public String m_statementId;

    /**
     * Each context has its own telemetry record.
     */
    public TelemetryExecContext m_telemetryContext = new TelemetryExecContext();

    public HiveOperationContext(HiveJDBCSettings settings)
    {
        m_settings = settings;
    }

    public ILogger getLogger()
    {
        return m_logger;
    }
}
