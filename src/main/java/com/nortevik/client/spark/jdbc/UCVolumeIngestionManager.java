package com.nortevik.client.spark.jdbc;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.List;

public class UCVolumeIngestionManager
{
    public UCVolumeIngestionManager(ILogger logger, HiveJDBCSettings settings)
    {
    }

    public void performOperations(List<String> details) throws ErrorException
    {
        throw new UnsupportedOperationException("TODO");
    }
}
