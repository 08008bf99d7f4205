/*
 * Keeps one server session per object and runs its statements through a shared Thrift client: the
 * constructor starts telemetry, picks the client wrapper by authentication mechanism and opens the
 * session, whose handle executeStatement and disconnect reuse. executeStatement builds a
 * per-statement context that later fetches and closeOperation read and update, so a context must
 * come from this client's own executeStatement. Thrift failures and server error statuses end as
 * ErrorExceptions through toErrorException and checkStatus, and are reported to telemetry before
 * being thrown. Subclasses supply the OAuth wrapper and the staging flow that runs after each
 * execution.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.hivecommon.telemetry.TelemetryManager;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSessionHandle;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A session on a HiveServer2 server over Thrift: the constructor opens it, disconnect closes it.
 * Statements run through m_client; their errors become ErrorExceptions worded from the Hive
 * messages and are reported to telemetry.
 */
public abstract class HS2Client implements IHiveClient<HiveServer2BaseBuffer>
{
    protected final HiveJDBCSettings m_settings;

    protected final ILogger m_logger;

    protected final IWarningListener m_warningListener;

    protected final TProtocol m_protocol;

    protected final TelemetryManager m_telemetryManager;

    /**
     * Set once in the constructor; every call of the session, from execution to close, goes
     * through it.
     */
    protected HS2ClientWrapper m_client;

    /**
     * The session opened by the constructor; each execution and the disconnect send it back to the
     * server.
     */
    private TSessionHandle m_sessionHandle;

    /**
     * The protocol version the server answered with, which may differ from the V8 asked for.
     */
    private TProtocolVersion m_serverProtocolVersion;

    public HS2Client(
        HiveJDBCSettings settings, TProtocol tProtocol, ILogger logger, IWarningListener warningListener)
        throws ErrorException
    {
        m_settings = settings;
        m_protocol = tProtocol;
        m_logger = logger;
        m_warningListener = warningListener;
        // Telemetry is made and started before the session opens, so a failed open can still be
        // reported.
        m_telemetryManager = new TelemetryManager(logger, settings);
        if (null != settings.m_clientAppName)
        {
            m_telemetryManager.setClientAppInfo(settings.m_clientAppName);
        }
        m_telemetryManager.startTelemetryThread();
        long start = System.currentTimeMillis();
        try
        {
            // Only OAUTH_2 gets the subclass's wrapper; any other mechanism uses a plain wrapper
            // on the same protocol.
            m_client = (AuthMech.OAUTH_2 == settings.m_authMech)
                ? fetchOauthClientWrapper(tProtocol, logger)
                : new HS2ClientWrapper(tProtocol);
            TOpenSessionResp response =
                m_client.OpenSession(new TOpenSessionReq(TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8));
            // An error status throws an ErrorException here, which the catch below passes on
            // unchanged after reporting it.
            checkStatus(response.getStatus(), HiveJDBCMessageKey.CONN_SESSION_ERR);
            m_sessionHandle = response.getSessionHandle();
            m_serverProtocolVersion = response.getServerProtocolVersion();
            m_telemetryManager.addOpenSessionLog(response, System.currentTimeMillis() - start);
        }
        catch (TException | ErrorException e)
        {
            // On failure the telemetry thread is stopped and the transport closed, since no client
            // object is returned for the caller to disconnect.
            ErrorException error = toErrorException(e, HiveJDBCMessageKey.CONN_SESSION_ERR, null);
            m_telemetryManager.AddTelemetryErrorLog(null, error, System.currentTimeMillis() - start);
            m_telemetryManager.stopTelemetryThread();
            tProtocol.getTransport().close();
            throw error;
        }
    }

    /** The client wrapper that authenticates each call by OAuth. */
    protected abstract HS2ClientWrapper fetchOauthClientWrapper(TProtocol protocol, ILogger logger)
        throws ErrorException;

    /** Runs what an executed statement asks of the client itself, such as volume staging. */
    public abstract void handleUCVolumeIngestionFlow(HiveOperationContext operationContext)
        throws ErrorException;

    /**
     * A hook so subclasses can give executions their own context type.
     */
    protected HiveExecutionContext createExecutionContext()
    {
        return new HiveExecutionContext(m_settings);
    }

    /**
     * Runs a statement and fills its context: the execute response, the result's columns and
     * flags, and the fetch request of its rows. An operation without rows to fetch is closed.
     */
    @Override
    public HiveOperationContext executeStatement(String statement) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, statement);
        HiveExecutionContext context = createExecutionContext();
        context.m_logger = m_logger;
        // Needs a HiveJDBCCommonDriver to have been made in this process, as making one registers
        // it; the cast fails on any other registered driver.
        HiveJDBCCommonDriver driver = (HiveJDBCCommonDriver) DSIDriverSingleton.getInstance();
        TExecuteStatementReq request = new TExecuteStatementReq(m_sessionHandle, statement);
        request.setCanReadArrowResult(driver.supportsArrowSerialization());
        request.setCanDownloadResult(m_settings.m_useCloudFetch);
        request.setCanDecompressLZ4Result(m_settings.m_enableLz4Compression);
        long start = System.currentTimeMillis();
        try
        {
            TExecuteStatementResp response = m_client.ExecuteStatement(request);
            context.m_executeResponse = response;
            checkStatus(response.getStatus(), HiveJDBCMessageKey.HIVE_QUERY_EXECUTION_ERR);
            TOperationHandle handle = response.getOperationHandle();
            // The operation GUID is read as two big-endian longs; for example bytes 00 to 0F give
            // the id 00010203-0405-0607-0809-0a0b0c0d0e0f, and fewer than 16 bytes throw a
            // BufferUnderflowException.
            ByteBuffer guid = ByteBuffer.wrap(handle.getOperationId().getGuid());
            context.m_statementId = new UUID(guid.getLong(), guid.getLong()).toString();
            // Marked open as soon as the handle exists, so closeOperation below and later calls
            // know there is a server operation to close.
            context.m_hasOpenOperation = true;
            // Metadata sent inline with the execute response saves a second round trip; otherwise
            // it is asked for by handle.
            TGetResultSetMetadataResp metadata =
                (response.isSetDirectResults() && response.getDirectResults().isSetResultSetMetadata())
                    ? response.getDirectResults().getResultSetMetadata()
                    : m_client.GetResultSetMetadata(new TGetResultSetMetadataReq(handle));
            checkStatus(metadata.getStatus(), HiveJDBCMessageKey.HIVE_QUERY_EXECUTION_ERR);
            // Without a schema the column list is empty rather than null, so buffer creation sees
            // zero columns.
            context.m_rsMdColumns =
                metadata.isSetSchema() ? metadata.getSchema().getColumns() : new ArrayList<>();
            context.m_isLz4Compressed = metadata.isLz4Compressed();
            context.m_isStagingOperation = metadata.isIsStagingOperation();
            context.m_serverHasMoreRows = handle.isHasResultSet();
            // Built once per operation and reused by every fetch; block size and byte limit come
            // from the settings.
            context.m_fetchResultsReq = new TFetchResultsReq(handle, m_settings.m_rowsFetchedPerBlock);
            context.m_fetchResultsReq.setMaxBytes(m_settings.m_arrowMaxBytesPerFetch);
            context.m_telemetryContext.m_rowSetType =
                driver.supportsArrowSerialization() ? "ARROW_BASED_SET" : "COLUMN_BASED_SET";

            // Staging work runs before any close below, while the operation is still open.
            handleUCVolumeIngestionFlow(context);
            // Operations without a result set, and staging operations, are closed here, so callers
            // that loop while m_hasOpenOperation read nothing.
            if (!handle.isHasResultSet() || context.m_isStagingOperation)
            {
                closeOperation(context);
            }
        }
        catch (TException | ErrorException e)
        {
            // The statement id is null when the failure came before the handle was read.
            ErrorException error =
                toErrorException(e, HiveJDBCMessageKey.HIVE_QUERY_EXECUTION_ERR, context.m_statementId);
            m_telemetryManager.AddTelemetryErrorLog(
                context.m_statementId, error, System.currentTimeMillis() - start);
            throw error;
        }
        // Only a successful execution reaches this log; failures were logged in the catch.
        m_telemetryManager.addTelemetryLog(context.m_statementId, System.currentTimeMillis() - start,
            context.m_isLz4Compressed, context.m_telemetryContext);
        return context;
    }

    /** A row buffer of the driver's kind for the operation's columns. */
    @Override
    public RowsetBuffer<HiveServer2BaseBuffer> createRowsetBuffer(HiveOperationContext operationContext)
        throws ErrorException
    {
        // The buffer kind comes from the registered driver, built for this operation's columns
        // with exact precision mapping off.
        HiveJDBCCommonDriver driver = (HiveJDBCCommonDriver) DSIDriverSingleton.getInstance();
        return new RowsetBuffer<>(driver.createArrowBuffer(
            m_logger, operationContext.m_rsMdColumns, false, m_settings));
    }

    /**
     * Fetches the next part of the result into the row buffer. m_bufferHasMoreRows tells whether
     * the fetch brought rows or result links, m_serverHasMoreRows whether the server has more.
     */
    protected void fetchFromServer(
        HiveOperationContext operationContext, RowsetBuffer<HiveServer2BaseBuffer> rowBuffer, int maxRows)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, maxRows);
        TFetchResultsReq request = operationContext.m_fetchResultsReq;
        // A maxRows of 0 or less leaves the request's last row count, which starts as the
        // settings' block size; a positive value stays on the reused request for later fetches
        // too.
        if (0 < maxRows)
        {
            request.setMaxRows(maxRows);
        }
        try
        {
            TFetchResultsResp response = m_client.FetchResults(request);
            checkStatus(response.getStatus(), HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR);
            // Cleared after the first successful fetch, so later reuses of the request carry no
            // start offset.
            request.unsetStartRowOffset();
            rowBuffer.getBuffer().setFetchResults(response);
            boolean hasLinks = response.isSetResults() && response.getResults().isSetResultLinks()
                && !response.getResults().getResultLinks().isEmpty();
            if (hasLinks)
            {
                // Once links are seen the flag and row set type stay set for the rest of the
                // operation; nothing here clears them.
                operationContext.m_isServerReturnedResultLinks = true;
                operationContext.m_telemetryContext.m_rowSetType = "URL_BASED_SET";
            }
            operationContext.m_serverHasMoreRows = response.isHasMoreRows();
            // For example a fetch with zero rows and two links gives true, while zero rows and no
            // links gives false whatever the server's hasMoreRows says.
            rowBuffer.m_bufferHasMoreRows = hasLinks || 0 < rowBuffer.getNumRows();
        }
        catch (TException | ErrorException e)
        {
            ErrorException error = toErrorException(
                e, HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR, operationContext.m_statementId);
            m_telemetryManager.AddTelemetryErrorLog(operationContext.m_statementId, error, 0);
            throw error;
        }
    }

    /** Whether the server's hasMoreRows can be trusted when a fetch brings no rows. */
    protected boolean correctHasMoreRowsResult()
    {
        // True only when the server answered with protocol V8.
        return TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8 == m_serverProtocolVersion;
    }

    @Override
    public void closeOperation(HiveOperationContext operationContext) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Closing twice is harmless: the second call returns here without contacting the server.
        if (!operationContext.m_hasOpenOperation)
        {
            return;
        }
        // Cleared before the call, so a failed close is not tried again by a later call.
        operationContext.m_hasOpenOperation = false;
        try
        {
            // An error status throws directly from checkStatus; only Thrift exceptions pass
            // through the conversion below.
            checkStatus(m_client.CloseOperation(new TCloseOperationReq(
                operationContext.m_executeResponse.getOperationHandle())).getStatus(),
                HiveJDBCMessageKey.CLOSE_OPERATION_ERR);
        }
        catch (TException e)
        {
            throw toErrorException(e, HiveJDBCMessageKey.CLOSE_OPERATION_ERR, operationContext.m_statementId);
        }
    }

    /** Closes the session, stops telemetry and closes the transport. */
    @Override
    public void disconnect() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            checkStatus(m_client.CloseSession(new TCloseSessionReq(m_sessionHandle)).getStatus(),
                HiveJDBCMessageKey.CONN_SESSION_ERR);
        }
        catch (TException e)
        {
            throw toErrorException(e, HiveJDBCMessageKey.CONN_SESSION_ERR, null);
        }
        finally
        {
            // Runs even when closing the session fails, so the telemetry thread stops and the
            // transport closes in every case.
            m_telemetryManager.stopTelemetryThread();
            m_protocol.getTransport().close();
        }
    }

    /** The error of a broken transport, such as an HTTP error status of the server. */
    protected ErrorException handleTTransportException(TTransportException exception, String xOpId)
    {
        LogUtilities.logError(exception, m_logger);
        // A null exception message becomes the text null through String.valueOf; the original
        // exception is kept as the cause.
        ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.CONN_TRANSPORT_ERR.name(), String.valueOf(exception.getMessage()));
        error.initCause(exception);
        return error;
    }

    private ErrorException toErrorException(Exception e, HiveJDBCMessageKey key, String xOpId)
    {
        // ErrorExceptions, including those from checkStatus, pass through unchanged, so a message
        // is never wrapped twice.
        if (e instanceof ErrorException)
        {
            return (ErrorException) e;
        }
        // Transport errors go through the overridable handler, which does not use the given key.
        if (e instanceof TTransportException)
        {
            return handleTTransportException((TTransportException) e, xOpId);
        }
        ErrorException error =
            HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(key.name(), String.valueOf(e.getMessage()));
        error.initCause(e);
        return error;
    }

    /** Throws the server's error, with its message and SQL state, when a call failed. */
    private static void checkStatus(TStatus status, HiveJDBCMessageKey key) throws ErrorException
    {
        // Only ERROR and INVALID_HANDLE statuses throw; any other status code passes as success.
        if (TStatusCode.ERROR_STATUS == status.getStatusCode()
            || TStatusCode.INVALID_HANDLE_STATUS == status.getStatusCode())
        {
            ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                key.name(), String.valueOf(status.getErrorMessage()));
            // The message is worded from the Hive messages and rebuilt with the server's SQL state
            // attached.
            throw new ErrorException(error.getMessage(), error.getMessageParams(), status.getSqlState());
        }
    }
}
