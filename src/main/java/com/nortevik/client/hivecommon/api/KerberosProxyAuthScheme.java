/*
 * Answers a proxy's Negotiate challenge with a token fixed at construction: authenticate ignores
 * the credentials, request and context and always returns a Proxy-Authorization header whose value
 * is Negotiate followed by the stored token, so each challenge receives the same token.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.jdbc42.internal.apache.http.Header;
import com.nortevik.client.jdbc42.internal.apache.http.HttpRequest;
import com.nortevik.client.jdbc42.internal.apache.http.auth.AUTH;
import com.nortevik.client.jdbc42.internal.apache.http.auth.Credentials;
import com.nortevik.client.jdbc42.internal.apache.http.impl.auth.SPNegoScheme;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicHeader;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.HttpContext;

import java.io.Serializable;

/**
 * Negotiate proxy authentication with a SPNEGO token made beforehand. Serializable, as an auth
 * cache keeps only such schemes.
 */
public class KerberosProxyAuthScheme extends SPNegoScheme implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String m_token;

    public KerberosProxyAuthScheme(String token)
    {
        m_token = token;
    }

    @Override
    public Header authenticate(Credentials credentials, HttpRequest request, HttpContext context)
    {
        // For a stored token abc the header value is Negotiate abc.
        return new BasicHeader(AUTH.PROXY_AUTH_RESP, "Negotiate " + m_token);
    }
}
