/*
 * Holds one process-wide list of the in-flight requests of result-file downloads, which callers
 * add and remove around each request. Its size gives the number still open.
 */
package com.nortevik.client.spark.jdbc;

import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The download requests of result files that are in flight, shared by all downloads. */
public class ResultFileDownloadMonitor
{
    private static final ResultFileDownloadMonitor s_monitor = new ResultFileDownloadMonitor();

    /**
     * Synchronized so that pool threads can add and remove at the same time. A request added twice
     * must be removed twice.
     */
    private final List<HttpUriRequest> m_requests = Collections.synchronizedList(new ArrayList<>());

    public static ResultFileDownloadMonitor getResultFileDownloadMonitor()
    {
        return s_monitor;
    }

    public void addDownloadTask(HttpUriRequest request)
    {
        m_requests.add(request);
    }

    public void removeDownloadTask(HttpUriRequest request)
    {
        m_requests.remove(request);
    }

    public int getRequestListSize()
    {
        return m_requests.size();
    }
}
