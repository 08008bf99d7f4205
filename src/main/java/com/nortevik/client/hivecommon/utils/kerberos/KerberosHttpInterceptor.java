package com.nortevik.client.hivecommon.utils.kerberos;

import com.nortevik.client.jdbc42.internal.apache.http.HttpRequest;
import com.nortevik.client.jdbc42.internal.apache.http.HttpRequestInterceptor;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.HttpContext;

import javax.security.auth.Subject;

public class KerberosHttpInterceptor implements HttpRequestInterceptor
{
    public KerberosHttpInterceptor(
        String serviceName, String hostFQDN, String realm, Subject subject, boolean canonicalizeHostName, String headerName)
    {
        throw new UnsupportedOperationException("TODO");
    }

    public String getKerberosToken() throws Exception
    {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void process(HttpRequest request, HttpContext context)
    {
        throw new UnsupportedOperationException("TODO");
    }
}
