package com.nortevik.client.jdbc.http.extention;

import com.nortevik.client.jdbc42.internal.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.nortevik.client.support.ILogger;

public class SocksPlainConnectionSocketFactory extends PlainConnectionSocketFactory
{
    public SocksPlainConnectionSocketFactory(ILogger logger)
    {
        throw new UnsupportedOperationException("TODO");
    }
}
