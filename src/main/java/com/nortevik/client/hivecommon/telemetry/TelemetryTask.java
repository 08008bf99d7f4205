/*
 * Caller threads record events through the add methods. Each builds a SqlDriverEvent in newEvent
 * and hands it to enqueue, which serializes it to JSON at once and puts the text on a blocking
 * queue. A separate thread runs run(), which waits on a one-count latch for the interval,
 * refreshes the shared telemetry flag and drains the queue into one POST per wake-up. The token
 * and session id are volatile so that setter calls on caller threads reach the upload thread.
 * stopTelemetry releases the latch, and run() then uploads what is left and closes the HTTP
 * client.
 */
package com.nortevik.client.hivecommon.telemetry;

import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.CloseableHttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.nortevik.client.jdbc42.internal.apache.http.entity.ContentType;
import com.nortevik.client.jdbc42.internal.apache.http.entity.StringEntity;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Turns telemetry calls into serialized FrontendLogs and uploads them to https://host/telemetry-ext,
 * every m_uploadIntervalMillis and at stop. Keeps the server flag current.
 */
public class TelemetryTask implements Runnable
{
    /**
     * One mapper serves both serializations: each FrontendLog in enqueue and the whole batch in
     * upload.
     */
    private static final ObjectMapper s_mapper = new ObjectMapper();
    /**
     * 10000 ms, so while the task runs a batch goes out about every ten seconds.
     */
    private final long m_uploadIntervalMillis = 10000;
    /**
     * Passed in by the caller, so a value written here is visible to anyone holding the same
     * object.
     */
    private final AtomicBoolean m_serverTelemetryEnabled;
    private final ILogger m_logger;
    /**
     * Built once with the connection's SSL, proxy and timeout settings, shared with the feature
     * flag manager, and closed only at the end of run().
     */
    private final CloseableHttpClient m_httpClient;
    private final TelemetryFeatureFlagManager m_featureFlagManager;
    private final String m_uploadEndpoint;
    private final DriverSystemConfiguration m_systemConfiguration;
    private final DriverConnectionParameters m_connectionParameters;
    /** Serialized FrontendLogs waiting for the next upload. */
    private final LinkedBlockingQueue<String> m_pendingLogs = new LinkedBlockingQueue<>();
    /**
     * Count of one: the first stopTelemetry ends the wait in run(), and later calls change
     * nothing.
     */
    private final CountDownLatch m_stopSignal = new CountDownLatch(1);
    /**
     * Volatile because setAuthToken runs on caller threads while upload reads it on the run
     * thread.
     */
    private volatile String m_authToken;
    /**
     * Null until addOpenSessionLog runs, so events built before then carry no session id.
     */
    private volatile String m_sessionId;

    public TelemetryTask(AtomicBoolean serverTelemetryEnabled, HiveJDBCSettings settings, ILogger logger)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger);
        m_serverTelemetryEnabled = serverTelemetryEnabled;
        m_logger = logger;
        m_httpClient = CommonUtils.createHttpClientBuilder(settings, logger).build();
        m_featureFlagManager = new TelemetryFeatureFlagManager(logger, settings, m_httpClient);
        // Only the host is used, with no port.
        m_uploadEndpoint = "https://" + settings.m_host + "/telemetry-ext";
        // With OAuth 2 the access token is sent as the bearer token; with every other mechanism
        // the password is.
        m_authToken = (AuthMech.OAUTH_2 == settings.m_authMech)
            ? settings.m_oAuthSettings.m_accessToken
            : settings.m_password;
        m_systemConfiguration = new DriverSystemConfiguration(logger, null);
        m_connectionParameters = new DriverConnectionParameters(settings);
        // Read now, so the events right after connecting are not dropped.
        m_serverTelemetryEnabled.set(m_featureFlagManager.getTelemetryFeatureFlag());
    }

    @Override
    public void run()
    {
        try
        {
            // await returns true once the latch is released, which ends the loop; false means the
            // interval passed, so the flag is refreshed and a batch sent. If stopTelemetry ran
            // before run started, the body never runs.
            while (!m_stopSignal.await(m_uploadIntervalMillis, TimeUnit.MILLISECONDS))
            {
                m_serverTelemetryEnabled.set(m_featureFlagManager.getTelemetryFeatureFlag());
                upload();
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt also ends the loop, and the final upload and close below still run.
            LogUtilities.logDebug("Telemetry thread interrupted.", m_logger);
        }
        // Sends whatever was queued since the last wake-up, on both the stop path and the
        // interrupt path.
        upload();
        try
        {
            // Closed only after the last upload; a failure to close is just logged.
            m_httpClient.close();
        }
        catch (Exception e)
        {
            LogUtilities.logInfo(e, m_logger);
        }
    }

    /** Ends run() after a last upload. */
    public void stopTelemetry()
    {
        // Returns at once; the last upload and the close happen on the thread running run().
        m_stopSignal.countDown();
    }

    public void addTelemetryLog(String sqlStatementId, long latency)
    {
        enqueue(newEvent(sqlStatementId, latency));
    }

    public void addTelemetryLog(
        String sqlStatementId, long latency, String errorMessage, boolean isCompressed, TelemetryExecContext execContext)
    {
        SqlDriverEvent event = newEvent(sqlStatementId, latency);
        // execContext is read without a null check, so callers must pass one; the row set type and
        // retry count come from it.
        event.sql_operation = new SqlExecutionEvent(
            null, isCompressed, execContext.m_rowSetType, 0, execContext.m_retriedCounter);
        // A volume operation is attached only when the context names its type.
        if (null != execContext.m_volume_operation_type)
        {
            event.vol_operation =
                new DriverVolumeOperation(execContext.m_volume_operation_type, execContext.m_volume_path);
        }
        enqueue(event);
    }

    public void addTelemetryErrorLog(String sqlStatementId, String errorName, String errorMessage, long latency)
    {
        SqlDriverEvent event = newEvent(sqlStatementId, latency);
        // The same base event as the other logs, plus the error name and message.
        event.error_info = new DriverErrorInfo(errorName, errorMessage);
        enqueue(event);
    }

    /** Remembers the session's id for the events after it. */
    public void addOpenSessionLog(TOpenSessionResp response, long latency)
    {
        // The first eight bytes of the guid become the UUID's high half and the next eight its low
        // half, read big-endian; a guid shorter than 16 bytes throws BufferUnderflowException.
        ByteBuffer guid = ByteBuffer.wrap(response.getSessionHandle().getSessionId().getGuid());
        m_sessionId = new UUID(guid.getLong(), guid.getLong()).toString();
        // The id is set before this event is built, so the open-session event itself carries it.
        enqueue(newEvent(null, latency));
    }

    public void setAuthToken(String token)
    {
        m_authToken = token;
        m_featureFlagManager.setAuthToken(token);
    }

    public void setClientAppInfo(String clientAppInfo)
    {
        // The configuration object is shared by every event, but enqueue serializes at once, so
        // only logs queued after this call show the new name.
        m_systemConfiguration.client_app_name = clientAppInfo;
    }

    private SqlDriverEvent newEvent(String sqlStatementId, long latency)
    {
        SqlDriverEvent event = new SqlDriverEvent();
        event.session_id = m_sessionId;
        event.sql_statement_id = sqlStatementId;
        // Every event points at the same configuration and parameter objects; their values are
        // captured when enqueue serializes.
        event.system_configuration = m_systemConfiguration;
        event.driver_connection_params = m_connectionParameters;
        event.operation_latency_ms = latency;
        return event;
    }

    private void enqueue(SqlDriverEvent event)
    {
        FrontendLog log = new FrontendLog();
        // A fresh random id for each log, so two identical events still get distinct ids.
        log.frontend_log_event_id = UUID.randomUUID().toString();
        log.entry = new FrontendLogEntry();
        log.entry.sql_driver_log = event;
        log.context = new FrontendLogContext();
        log.context.client_context = new ClientContext();
        log.context.client_context.timestamp_millis = System.currentTimeMillis();
        log.context.client_context.user_agent =
            m_systemConfiguration.driver_name + "/" + m_systemConfiguration.driver_version;
        try
        {
            // Serialized now rather than at upload, so later changes to shared objects do not
            // alter queued logs; a serialization failure drops only this log.
            m_pendingLogs.add(s_mapper.writeValueAsString(log));
        }
        catch (Exception e)
        {
            LogUtilities.logWarning(e, m_logger);
        }
    }

    /** Posts the pending logs with the current token; a failed upload drops them. */
    private void upload()
    {
        TelemetryLogObject logObject = new TelemetryLogObject();
        // drainTo moves everything queued at this moment; logs added during the upload wait for
        // the next one.
        m_pendingLogs.drainTo(logObject.protoLogs);
        // No request is made when nothing is queued.
        if (logObject.protoLogs.isEmpty())
        {
            return;
        }
        logObject.uploadTime = System.currentTimeMillis();
        HttpPost request = new HttpPost(m_uploadEndpoint);
        // The token is read at upload time, so one set by setAuthToken after logs were queued is
        // still the one used for them.
        request.setHeader("Authorization", "Bearer " + m_authToken);
        try
        {
            request.setEntity(
                new StringEntity(s_mapper.writeValueAsString(logObject), ContentType.APPLICATION_JSON));
            // try-with-resources releases the response even when the status is not 200.
            try (CloseableHttpResponse response = m_httpClient.execute(request))
            {
                int status = response.getStatusLine().getStatusCode();
                // Only 200 counts as success; any other status, including other 2xx codes, is
                // logged as a warning.
                if (200 != status)
                {
                    LogUtilities.logWarning("Telemetry upload failed with status: " + status, m_logger);
                }
            }
        }
        catch (Exception e)
        {
            LogUtilities.logWarning("Telemetry upload failed.", m_logger);
            LogUtilities.logWarning(e, m_logger);
        }
    }
}
