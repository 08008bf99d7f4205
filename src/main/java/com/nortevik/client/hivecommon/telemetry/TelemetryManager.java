/*
 * Gates every telemetry call for a connection behind two switches. One is the client setting read
 * at construction; the other is a server flag in an AtomicBoolean that is also handed to the
 * TelemetryTask. Logging methods forward to the task only when both switches are on, while the
 * setters need only the client switch. Apart from the flag read, each method catches exceptions
 * and logs them instead of throwing. startTelemetryThread runs the task on a background thread,
 * and stopTelemetryThread asks it to stop and waits for it.
 */
package com.nortevik.client.hivecommon.telemetry;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.concurrent.atomic.AtomicBoolean;

public class TelemetryManager 
{
    private TelemetryTask m_telemetryTask;
    private ILogger m_logger;
    /**
     * This stays true only when the TelemetryTask was built, because a construction failure resets
     * it, so methods that check it can safely call the task.
     */
    private volatile boolean m_clientTelemetryEnabled = false;
    private Thread m_telemetryThread; // background thread that handles telemetry logic
    /**
     * Starts false and is only read in this class. The TelemetryTask receives the same object, and
     * logging methods drop records while it is false.
     */
    private final AtomicBoolean m_serverTelemetryEnabled = new AtomicBoolean(false);

    public TelemetryManager(ILogger logger, HiveJDBCSettings settings)
    {
        this.m_logger = logger;
        
        try
        {
            this.m_clientTelemetryEnabled = settings.m_enableTelemetry;
            if (this.m_clientTelemetryEnabled)
            {
                LogUtilities.logDebug("Telemetry has been enabled on client.", logger);
                this.m_telemetryTask = new TelemetryTask(m_serverTelemetryEnabled, settings, logger);
            }
        }
        catch (Exception e)
        {
            LogUtilities.logInfo(e, this.m_logger);
            this.m_clientTelemetryEnabled = false;
        }
    }

    /**
     * Asks the task to stop and waits for its thread to end while holding this monitor, so other
     * calls on this manager block until then. An interrupt ends the wait and is only logged.
     */
    public synchronized void stopTelemetryThread()
    {
        try
        {
            if (m_clientTelemetryEnabled && m_telemetryThread != null && m_telemetryThread.isAlive())
            {
                m_telemetryTask.stopTelemetry();
                try
                {
                    m_telemetryThread.join();
                } catch (InterruptedException e)
                {
                    LogUtilities.logDebug("Interuption happened during closing of telemetry thread.", m_logger);
                }
            }
        }
        catch (Exception e)
        {
            LogUtilities.logWarning("Failed to stop telemetry.", m_logger);
            LogUtilities.logWarning(e, m_logger);
        }
    }

    /**
     * Forwards the statement id and latency, and the no-argument overload below sends a null id
     * and zero latency.
     */
    public synchronized void addTelemetryLog(String sqlStatementId, long latency)
    {
        try
        {
            if (m_clientTelemetryEnabled && isServerTelemetryEnabled()) {
                m_telemetryTask.addTelemetryLog(sqlStatementId, latency);
            }
        }
        catch (Exception e)
        {
            LogUtilities.logWarning("Failed to log telemetry.", m_logger);
            LogUtilities.logWarning(e, m_logger);
        }
    }

    /**
     * Passes an empty string as the task's third argument, alongside the compression flag and
     * execution context.
     */
    public synchronized void addTelemetryLog(String sqlStatementId, long latency, boolean isCompressed, TelemetryExecContext execContext)
    {
        try
        {
            if (m_clientTelemetryEnabled && isServerTelemetryEnabled()) {
                m_telemetryTask.addTelemetryLog(sqlStatementId, latency, "", isCompressed, execContext);
            }
        }
        catch (Exception e)
        {
            LogUtilities.logWarning("Failed to log telemetry.", m_logger);
            LogUtilities.logWarning(e, m_logger);
        }
    }
    
    public synchronized void addTelemetryLog() {
        try
        {
            if (m_clientTelemetryEnabled && isServerTelemetryEnabled()) {
                m_telemetryTask.addTelemetryLog(null, 0);
            }
        }
        catch (Exception e)
        {
            LogUtilities.logWarning("Failed to log telemetry.", m_logger);
            LogUtilities.logWarning(e, m_logger);
        }
    }

    /**
     * Sends null for the first two task arguments, with the statement id in the third position.
     */
    public synchronized void AddTelemetryErrorLog(String sqlStatementId, long latency)
    {
        try
        {
            if (m_clientTelemetryEnabled && isServerTelemetryEnabled()) {
                m_telemetryTask.addTelemetryErrorLog(null, null, sqlStatementId, latency);
            }
        }
        catch (Exception e)
        {
            LogUtilities.logWarning("Failed to log telemetry.", m_logger);
            LogUtilities.logWarning(e, m_logger);
        }
    }
    
    public synchronized void AddTelemetryErrorLog(String sqlStatementId, String errorMessage, long latency)
    {
        try
        {
            if (m_clientTelemetryEnabled && isServerTelemetryEnabled()) {
                // An empty string fills the second task argument.
                m_telemetryTask.addTelemetryErrorLog(sqlStatementId, "", errorMessage, latency);
            }
        }
        catch (Exception e)
        {
            LogUtilities.logWarning("Failed to log telemetry.", m_logger);
            LogUtilities.logWarning(e, m_logger);
        }
    }

    public synchronized void AddTelemetryErrorLog(String sqlStatementID, ErrorException e, long latency)
    {
        try
        {
            if (m_clientTelemetryEnabled && isServerTelemetryEnabled() && e != null) 
            {
                // The message is the exception message followed by ", " and each message
                // parameter. For example, Query failed with parameters 42 and timeout gives Query
                // failed, 42, timeout. Only when there are no parameters are stack frames appended
                // instead, and a null message becomes the text null.
                String errorMessage = e.getMessage();
                if (e.getMessageParams() != null)
                {
                    for (String message : e.getMessageParams())
                    {
                        errorMessage = errorMessage + ", " + message;
                    }
                }
                else if (e.getStackTrace() != null)
                {
                    for (StackTraceElement trace : e.getStackTrace())
                    {
                        errorMessage += ", " + trace.toString();
                    }
                }
                // The exception's custom state goes in the second task argument.
                m_telemetryTask.addTelemetryErrorLog(sqlStatementID,e.getCustomState(), errorMessage, latency);
            }
        }
        catch (Exception ex)
        {
            LogUtilities.logWarning("Failed to log telemetry.", m_logger);
            LogUtilities.logWarning(ex, m_logger);
        }        
    }

    public synchronized void AddTelemetryErrorLog(ErrorException e)
    {
        try
        {
            if (m_clientTelemetryEnabled && isServerTelemetryEnabled() && e != null) 
            {
                String errorMessage = e.getMessage();
                if (e.getMessageParams() != null)
                {
                    for (String message : e.getMessageParams())
                    {  
                        errorMessage = errorMessage + ", " + message;
                    }
                }
                else if (e.getStackTrace() != null)
                {
                    for (StackTraceElement trace : e.getStackTrace())
                    {
                        errorMessage += ", " + trace.toString();
                    }
                }
                // Uses the same message building as above, forwarded with no statement id and zero
                // latency.
                m_telemetryTask.addTelemetryErrorLog(null, e.getCustomState(), errorMessage, 0);
            }
        }
        catch (Exception ex)
        {
            LogUtilities.logWarning("Failed to log telemetry.", m_logger);
            LogUtilities.logWarning(ex, m_logger);
        }        
    }

    public synchronized void addOpenSessionLog(TOpenSessionResp resp, long latency)
    {
        try
        {
            if (m_clientTelemetryEnabled && isServerTelemetryEnabled()) {
                m_telemetryTask.addOpenSessionLog(resp, latency);
            }
        }
        catch (Exception e)
        {
            LogUtilities.logWarning("Failed to log telemetry.", m_logger);
            LogUtilities.logWarning(e, m_logger);
        }
    }

    public synchronized void setAuthToken(String token) {
        try
        {
            // Only the client switch is checked, so the token reaches the task even while the
            // server flag is false, and setClientAppInfo does the same.
            if (m_clientTelemetryEnabled) {
                m_telemetryTask.setAuthToken(token);
            }
        }
        catch (Exception e)
        {
            LogUtilities.logWarning("Failed to log telemetry.", m_logger);
            LogUtilities.logWarning(e, m_logger);
        }
    }

    public synchronized void setClientAppInfo(String clientAppInfo) {
        try
        {
            if (m_clientTelemetryEnabled) {
                m_telemetryTask.setClientAppInfo(clientAppInfo);
            }
        }
        catch (Exception e)
        {
            LogUtilities.logWarning("Failed to log telemetry.", m_logger);
            LogUtilities.logWarning(e, m_logger);
        }
    }

    public synchronized boolean isServerTelemetryEnabled()
    {
        return m_serverTelemetryEnabled.get();
    }

    public synchronized void startTelemetryThread()
    {
        try {
            // Starts the task on a new daemon thread only if none is running. A new Thread object
            // is needed each time because a finished thread cannot be restarted. Daemon status
            // keeps the thread from holding the JVM open, and the same task object is reused
            // across restarts.
            if (m_clientTelemetryEnabled && m_telemetryTask != null && (m_telemetryThread == null ||
                    !m_telemetryThread.isAlive())) {
                LogUtilities.logDebug("Telemetry thread started.", m_logger);
                m_telemetryThread = new Thread(m_telemetryTask);
                m_telemetryThread.setDaemon(true);
                m_telemetryThread.setName("TelemetryTask");
                m_telemetryThread.start();
            }
        }
        catch (Exception e)
        {
            LogUtilities.logWarning("Failed to start telemetry thread.", m_logger);
            LogUtilities.logWarning(e, m_logger);
        }
    }
}
