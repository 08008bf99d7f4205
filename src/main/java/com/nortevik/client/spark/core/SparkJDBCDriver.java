package com.nortevik.client.spark.core;

import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.support.exceptions.ErrorException;

/** The Spark flavour of the HiveServer2 driver. */
public abstract class SparkJDBCDriver extends HiveJDBCCommonDriver
{
    /**
     * Only defers to the common driver's constructor, which may throw.
     */
    protected SparkJDBCDriver() throws ErrorException
    {
        super();
    }
}
