package com.nortevik.client.spark.jdbc;

import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;

public class ResultFileDownloadMonitor
{
    public static ResultFileDownloadMonitor getResultFileDownloadMonitor()
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void addDownloadTask(HttpUriRequest request)
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void removeDownloadTask(HttpUriRequest request)
    {
        throw new UnsupportedOperationException("TODO");
    }

    public int getRequestListSize()
    {
        throw new UnsupportedOperationException("TODO");
    }
}
