package com.nortevik.client.spark.jdbc;

import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowResultLink;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.List;

public class ResultFileDownloadManager
{
    public static ResultFileDownloadManager getResultFileDownloadManager()
    {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isResultDownloadManagerCreated()
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void registerClient(HS2Client client)
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void unregisterClient(HS2Client client)
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void addFileLinks(DownloadableExecutionContext context, List<TSparkArrowResultLink> links)
        throws ErrorException
    {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean getNextDownloadedFile(
        DownloadableExecutionContext context, RowsetBuffer<HiveServer2BaseBuffer> rowBuffer)
        throws ErrorException
    {
        throw new UnsupportedOperationException("TODO");
    }
}
