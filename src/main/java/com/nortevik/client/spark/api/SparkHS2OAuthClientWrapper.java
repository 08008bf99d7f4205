/*
 * Wraps the HiveServer2 Thrift client so that every outgoing call first runs the OAuth provider's
 * token check. The provider's headers are then copied onto the HTTP transport, and telemetry is
 * told about the token when it has changed. The token is read back from the settings' OAuth
 * settings after the provider has had the chance to refresh it there.
 */
package com.nortevik.client.spark.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HS2ClientWrapper;
import com.nortevik.client.hivecommon.telemetry.TelemetryManager;
import com.nortevik.client.jdbc.oauth.OauthProvider;
import com.nortevik.client.jdbc.oauth.TokenPassThroughOAuthProvider;
import com.nortevik.client.jdbc42.internal.apache.thrift.TBase;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.THttpClient;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.Objects;

/**
 * Thrift client whose every call first obtains a current OAuth access token (refreshing an expired
 * one) and sends it in the provider's headers; a new token is handed to telemetry too.
 */
public class SparkHS2OAuthClientWrapper extends HS2ClientWrapper
{
    private final OauthProvider m_oauthProvider;

    private final HiveJDBCSettings m_settings;

    private final TelemetryManager m_telemetryManager;

    /**
     * The token last given to telemetry. It is null at first, so the first call that carries a
     * non-null token reports it.
     */
    private String m_lastAccessToken;

    public SparkHS2OAuthClientWrapper(
        TProtocol protocol, ILogger logger, HiveJDBCSettings settings, TelemetryManager telemetryManager)
        throws ErrorException
    {
        super(protocol);
        m_settings = settings;
        m_telemetryManager = telemetryManager;
        m_oauthProvider = new TokenPassThroughOAuthProvider(settings, logger);
    }

    @Override
    protected void sendBase(String methodName, TBase<?, ?> args) throws TException
    {
        m_oauthProvider.obtainAccessToken();
        // The cast holds only when the protocol runs over a THttpClient. Any other transport
        // throws ClassCastException before the request is sent.
        THttpClient transport = (THttpClient) getOutputProtocol().getTransport();
        // Headers are set again on every call, so a header value replaced by a refresh reaches the
        // very next request.
        m_oauthProvider.m_customOAuthHeaders.forEach(transport::setCustomHeader);
        String token = m_settings.m_oAuthSettings.m_accessToken;
        // A null-safe comparison by value, so telemetry is updated only when the token actually
        // changes, not on each call.
        if (!Objects.equals(token, m_lastAccessToken))
        {
            m_lastAccessToken = token;
            m_telemetryManager.setAuthToken(token);
        }
        super.sendBase(methodName, args);
    }
}
