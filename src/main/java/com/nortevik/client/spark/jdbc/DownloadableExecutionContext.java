package com.nortevik.client.spark.jdbc;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;

import java.util.ArrayList;

/**
 * Execution context for operations whose results may arrive as cloud file links; it carries
 * per-operation download state used by DownloadableFetchClient.
 */
public class DownloadableExecutionContext extends HiveExecutionContext
{
    public ArrayList<ResultFileDownloadHandler> m_resultFileDownloadHandlers;
    /* Number of times the process waits for Cloud File Download to finish. */
    public int m_numConsecutiveResultFileDownloadRetries = 0;
    /* Size of the files which are downloaded from the cloud. */
    public long m_downloadedResultFilesSize;
    /*
     * This flag will be set if download fails and we need to retry.
     */
    public boolean m_downloadNeedRetry = false;

    public DownloadableExecutionContext(HiveJDBCSettings settings)
    {
        super(settings);
        // When the proxy port is flagged invalid for cloud fetch, the shared settings object is
        // changed to port -1, so later users of these settings see it too.
        if (settings.m_proxySettings.m_InvalidPortProxyCloudFetch)
        {
            settings.m_proxySettings.m_proxyPort = -1;
        }

        m_resultFileDownloadHandlers = new ArrayList<>();
    }
}
