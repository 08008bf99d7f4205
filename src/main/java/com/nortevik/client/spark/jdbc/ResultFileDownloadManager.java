/*
 * Keeps one process-wide download manager that clients register with while they use it.
 * addFileLinks queues a handler per result link on a thread pool created on first use.
 * getNextDownloadedFile takes the context's handlers from the front, so files come back in link
 * order whatever order they finish in. A failed download clears the queued handlers and sets the
 * context's retry flag and start offset, so the caller asks for links again from that file. The
 * class lock guards the client set, the instance and pool creation.
 */
package com.nortevik.client.spark.jdbc;

import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowResultLink;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads result files on a bounded pool shared by the registered clients, and hands them out
 * in link order. The last client to unregister stops the pool and drops the shared instance.
 */
public class ResultFileDownloadManager
{
    /**
     * Created lazily under the class lock. It is set back to null when the last client
     * unregisters, so the next getter call builds a fresh manager.
     */
    private static ResultFileDownloadManager s_instance;

    private final Set<HS2Client> m_clients = new HashSet<>();

    /**
     * Built on the first addFileLinks call and sized by that context's max concurrent downloads.
     * Later contexts share it whatever their own setting is.
     */
    private ExecutorService m_executor;

    public static synchronized ResultFileDownloadManager getResultFileDownloadManager()
    {
        if (null == s_instance)
        {
            s_instance = new ResultFileDownloadManager();
        }
        return s_instance;
    }

    public static synchronized boolean isResultDownloadManagerCreated()
    {
        return null != s_instance;
    }

    public void registerClient(HS2Client client)
    {
        synchronized (ResultFileDownloadManager.class)
        {
            m_clients.add(client);
        }
    }

    public void unregisterClient(HS2Client client)
    {
        synchronized (ResultFileDownloadManager.class)
        {
            m_clients.remove(client);
            // Once the last client leaves, shutdownNow interrupts running downloads and drops
            // queued ones.
            if (m_clients.isEmpty())
            {
                if (null != m_executor)
                {
                    m_executor.shutdownNow();
                }
                // The shared reference is cleared only if it still points at this manager, so an
                // older manager unregistering cannot drop a newer one.
                if (this == s_instance)
                {
                    s_instance = null;
                }
            }
        }
    }

    /** Queues a download of each link, in order, behind those the context already holds. */
    public void addFileLinks(DownloadableExecutionContext context, List<TSparkArrowResultLink> links)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(context.getLogger());
        // A null link list queues nothing.
        if (null == links)
        {
            return;
        }
        synchronized (ResultFileDownloadManager.class)
        {
            // The pool is created under the class lock, so two contexts adding links at once
            // cannot each build one.
            if (null == m_executor)
            {
                // Daemon threads keep the pool's threads from holding the JVM open at exit.
                m_executor = Executors.newFixedThreadPool(
                    context.m_settings.m_downloadableResultSettings.m_maxConcurrentDownloads, task ->
                    {
                        Thread thread = new Thread(task, "ResultFileDownload");
                        thread.setDaemon(true);
                        return thread;
                    });
            }
        }
        for (TSparkArrowResultLink link : links)
        {
            ResultFileDownloadHandler handler = new ResultFileDownloadHandler(context, link);
            // The handler joins the context list before it runs, which fixes its place in the
            // hand-out order by link order, not by finish order.
            context.m_resultFileDownloadHandlers.add(handler);
            m_executor.execute(handler);
            // The flag is set only after execute returns. A rejected submission throws here, so
            // the flag stays false and later links are not queued.
            handler.m_isDownloadScheduled = true;
        }
    }

    /**
     * Puts the next file's rows into the buffer and returns true; returns false when no links are
     * left or, with m_downloadNeedRetry, when the download failed and must be asked for again.
     */
    public boolean getNextDownloadedFile(
        DownloadableExecutionContext context, RowsetBuffer<HiveServer2BaseBuffer> rowBuffer)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(context.getLogger());
        // Reset on every call, so the flag reports only this call's outcome.
        context.m_downloadNeedRetry = false;
        if (context.m_resultFileDownloadHandlers.isEmpty())
        {
            return false;
        }
        // This is always the oldest handler, so files are handed out in the order their links
        // arrived.
        ResultFileDownloadHandler handler = context.m_resultFileDownloadHandlers.remove(0);
        if (handler.isFileDownloadSuccessfully())
        {
            rowBuffer.getBuffer().setResultFile(handler.m_resultFile);
            context.m_downloadedResultFilesSize += handler.m_resultFile.length;
            // A success adds the file's bytes to the running total and resets the failure counter,
            // so only back-to-back failures count toward the limit.
            context.m_numConsecutiveResultFileDownloadRetries = 0;
            return true;
        }
        // Failed or expired: the later files come again with the fresh links.
        context.m_resultFileDownloadHandlers.clear();
        // The counter is raised before the check. With a limit of 3, the third failure in a row
        // still retries and the fourth throws.
        if (++context.m_numConsecutiveResultFileDownloadRetries
            > context.m_settings.m_downloadableResultSettings.m_maxDownloadRetries)
        {
            // The link appears in the error only when URL logging is enabled; otherwise it is
            // masked.
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.FILE_DOWNLOAD_RETRY_EXCEEDED.name(),
                context.m_settings.m_enableCloudFetchUrlLogging ? handler.m_resultLink.getFileLink() : "***",
                String.valueOf(context.m_numConsecutiveResultFileDownloadRetries));
        }
        context.m_downloadNeedRetry = true;
        // The next fetch restarts at the failed file's first row, so the server sends links again
        // from that file on, replacing the handlers cleared above.
        context.m_fetchResultsReq.setStartRowOffset(handler.m_resultLink.getStartRowOffset());
        return false;
    }
}
