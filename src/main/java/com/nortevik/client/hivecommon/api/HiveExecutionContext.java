package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;

/** The context of an operation that a statement's execution starts. */
public class HiveExecutionContext extends HiveOperationContext
{
    public HiveExecutionContext(HiveJDBCSettings settings)
    {
        // This adds nothing to the operation context it builds on.
        super(settings);
    }
}
