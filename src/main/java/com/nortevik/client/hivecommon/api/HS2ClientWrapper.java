package com.nortevik.client.hivecommon.api;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCLIService;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;

/** The Thrift client of a session; subclasses add what each call needs, such as authentication. */
public class HS2ClientWrapper extends TCLIService.Client
{
    public HS2ClientWrapper(TProtocol protocol)
    {
        // The protocol's transport is closed by HS2Client, not here.
        super(protocol);
    }
}
