package com.nortevik.client.jdbc.http.extention;

import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.nortevik.client.support.ILogger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

public class SocksSSLConnectionSocketFactory extends SSLConnectionSocketFactory
{
    public SocksSSLConnectionSocketFactory(SSLContext sslContext, HostnameVerifier hostnameVerifier, ILogger logger)
    {
        super(sslContext, hostnameVerifier);
        throw new UnsupportedOperationException("TODO");
    }

    public SocksSSLConnectionSocketFactory(SSLContext sslContext, ILogger logger)
    {
        super(sslContext);
        throw new UnsupportedOperationException("TODO");
    }
}
