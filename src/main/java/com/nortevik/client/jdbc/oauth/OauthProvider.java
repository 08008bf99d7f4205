package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.OAuthSettings;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

public abstract class OauthProvider
{
    protected HiveJDBCSettings m_settings;

    protected ILogger m_logger;

    protected OAuthSettings m_oAuthSettings;

    public OauthProvider(HiveJDBCSettings settings, ILogger logger) throws ErrorException
    {
        m_settings = settings;
        m_logger = logger;
        m_oAuthSettings = settings.m_oAuthSettings;
    }

    public abstract void obtainAccessToken() throws TException;

    protected boolean hasValidAccessTokenJwtExpiry()
    {
        throw new UnsupportedOperationException("TODO");
    }

    protected void getAccessTokenFromRefresh() throws ErrorException
    {
        throw new UnsupportedOperationException("TODO");
    }

    protected void decodeAndExchangeAccessToken(boolean mandatory) throws ErrorException
    {
        throw new UnsupportedOperationException("TODO");
    }

    protected String getDetailedErrorExceptionMessage(ErrorException e)
    {
        throw new UnsupportedOperationException("TODO");
    }

    protected void addCustomOAuthHeader(String name, String value)
    {
        throw new UnsupportedOperationException("TODO");
    }
}
