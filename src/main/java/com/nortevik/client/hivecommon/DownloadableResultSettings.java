package com.nortevik.client.hivecommon;

/** Settings of the download of result files (cloud fetch). */
public class DownloadableResultSettings
{
    /**
     * Result file downloads must use TLS unless this is turned off.
     */
    public boolean m_isSslRequiredForQueryResultDownload = true;

    /** Seconds to wait for one download; 0 waits for ever. */
    public int m_downloadTimeout = 300;

    /** Milliseconds to wait before the links of a failed download are asked for again. */
    public int m_downloadRetryWaitTime = 100;

    /** Seconds of validity that a link must still have for its download to start. */
    public int m_resultFileLinkExpiryBuffer = 0;

    /** Downloads that run at once, for all connections (the first download sets the pool). */
    public int m_maxConcurrentDownloads = 4;

    /** Times in a row that the links of a failed download are asked for again before failing. */
    public int m_maxDownloadRetries = 5;
}
