package com.nortevik.client.hivecommon.api;

import com.nortevik.client.jdbc42.internal.apache.http.impl.auth.SPNegoScheme;

public class KerberosProxyAuthScheme extends SPNegoScheme
{
    public KerberosProxyAuthScheme(String token)
    {
        throw new UnsupportedOperationException("TODO");
    }
}
