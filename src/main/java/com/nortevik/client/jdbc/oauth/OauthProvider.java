package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.OAuthSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc42.internal.apache.http.NameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.client.entity.UrlEncodedFormEntity;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.CloseableHttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicNameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.util.EntityUtils;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.JsonNode;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.net.URI;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the OAuth access token of a connection: reads its JWT expiry, refreshes it with the refresh
 * token and exchanges a token of another issuer at the workspace's token endpoint. The headers it
 * adds go on every Thrift request.
 */
public abstract class OauthProvider
{
    private static final String TOKEN_EXCHANGE_GRANT = "urn:ietf:params:oauth:grant-type:token-exchange";

    /**
     * Shared by all providers and used only to parse JSON.
     */
    private static final ObjectMapper s_mapper = new ObjectMapper();

    protected HiveJDBCSettings m_settings;

    protected ILogger m_logger;

    protected OAuthSettings m_oAuthSettings;

    /** Headers that each Thrift request carries. */
    public final Map<String, String> m_customOAuthHeaders = new LinkedHashMap<>();

    public OauthProvider(HiveJDBCSettings settings, ILogger logger) throws ErrorException
    {
        m_settings = settings;
        m_logger = logger;
        // This is the settings' own object, so tokens written here are what other holders of the
        // settings, such as the client wrapper, read.
        m_oAuthSettings = settings.m_oAuthSettings;
    }

    /** Makes sure that a usable access token is in the Authorization header. */
    public abstract void obtainAccessToken() throws TException;

    /** Whether the access token is a JWT whose exp claim lies in the future. */
    protected boolean hasValidAccessTokenJwtExpiry()
    {
        JsonNode claims = decodeJwtClaims(m_oAuthSettings.m_accessToken);
        // exp is in seconds and is scaled to milliseconds: exp 1700000000 becomes 1700000000000. A
        // token that is not a JWT, or a missing exp (read as 0), counts as expired.
        return null != claims && claims.path("exp").asLong() * 1000 > System.currentTimeMillis();
    }

    /** Gets a new access token, and the new refresh token, by the refresh-token grant. */
    protected void getAccessTokenFromRefresh() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        JsonNode response = requestToken(Arrays.asList(
            new BasicNameValuePair("grant_type", "refresh_token"),
            new BasicNameValuePair("refresh_token", m_oAuthSettings.m_refreshToken)));
        // requestToken only returns bodies with a non-null access_token. A refresh token missing
        // from the answer keeps the old one.
        m_oAuthSettings.m_accessToken = response.path("access_token").asText();
        if (response.hasNonNull("refresh_token"))
        {
            m_oAuthSettings.m_refreshToken = response.path("refresh_token").asText();
        }
    }

    /**
     * Exchanges the access token at the workspace's token endpoint when that is mandatory or when
     * another issuer signed it. A failed optional exchange keeps the token as it is.
     */
    protected void decodeAndExchangeAccessToken(boolean mandatory) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, mandatory);
        JsonNode claims = decodeJwtClaims(m_oAuthSettings.m_accessToken);
        String issuer = (null == claims) ? null : claims.path("iss").asText(null);
        // An optional exchange is skipped for a non-JWT, a token without iss, or an issuer whose
        // host equals the connection host, ignoring case. An issuer URI without a host counts as
        // another issuer.
        if (!mandatory && (null == issuer || m_settings.m_host.equalsIgnoreCase(URI.create(issuer).getHost())))
        {
            return;
        }
        try
        {
            m_oAuthSettings.m_accessToken = requestToken(Arrays.asList(
                new BasicNameValuePair("grant_type", TOKEN_EXCHANGE_GRANT),
                new BasicNameValuePair("subject_token", m_oAuthSettings.m_accessToken),
                new BasicNameValuePair("subject_token_type", "urn:ietf:params:oauth:token-type:jwt")))
                .path("access_token").asText();
        }
        catch (ErrorException e)
        {
            // Only a mandatory exchange fails the caller. An optional one logs a warning and
            // leaves the token unchanged.
            if (mandatory)
            {
                throw e;
            }
            LogUtilities.logWarning("Token exchange failed; the access token is used as given. " + e.getMessage(), m_logger);
        }
    }

    /** The error's message with the message of its cause. */
    protected String getDetailedErrorExceptionMessage(ErrorException e)
    {
        // A cause with no message still adds " Cause: null".
        return (null == e.getCause()) ? e.getMessage() : e.getMessage() + " Cause: " + e.getCause().getMessage();
    }

    protected void addCustomOAuthHeader(String name, String value)
    {
        m_customOAuthHeaders.put(name, value);
    }

    private JsonNode decodeJwtClaims(String token)
    {
        // A null token gives no parts, so it yields null claims rather than an exception.
        String[] parts = (null == token) ? new String[0] : token.split("\\.");
        try
        {
            // Only the middle of three dot-separated parts is decoded and parsed; any other part
            // count means the token is not a JWT.
            return (3 == parts.length) ? s_mapper.readTree(Base64.getUrlDecoder().decode(parts[1])) : null;
        }
        catch (Exception e)
        {
            // Opaque tokens are expected, so this is only debug output.
            LogUtilities.logDebug("The access token is not a JWT: " + e.getMessage(), m_logger);
            return null;
        }
    }

    /** Posts a grant to the token endpoint and gives its JSON answer. */
    private JsonNode requestToken(List<NameValuePair> form) throws ErrorException
    {
        // The default endpoint is always https on the connection's host and port, with the port
        // written out, at /oidc/v1/token.
        String endpoint = (null != m_oAuthSettings.m_tokenEndpoint) ? m_oAuthSettings.m_tokenEndpoint
            : "https://" + m_settings.m_host + ":" + m_settings.m_port + "/oidc/v1/token";
        HttpPost request = new HttpPost(endpoint);
        // A new client per request, built from the connection's HTTP settings and closed
        // afterwards.
        try (CloseableHttpClient client = CommonUtils.createHttpClientBuilder(m_settings, m_logger).build())
        {
            request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            try (CloseableHttpResponse response = client.execute(request))
            {
                // The body is parsed before the status is checked, so a non-JSON error body ends
                // in the generic catch below.
                JsonNode body = s_mapper.readTree(EntityUtils.toString(response.getEntity()));
                // A non-200 status or a missing access_token both fail with the status and
                // error_description, or with the whole body if it has none.
                if (200 != response.getStatusLine().getStatusCode() || !body.hasNonNull("access_token"))
                {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.OAUTH_TOKEN_ERR.name(),
                        response.getStatusLine().getStatusCode() + " " + body.path("error_description").asText(body.toString()));
                }
                return body;
            }
        }
        catch (ErrorException e)
        {
            // Passed through so the catch below does not wrap it a second time.
            throw e;
        }
        catch (Exception e)
        {
            ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.OAUTH_TOKEN_ERR.name(), String.valueOf(e.getMessage()));
            error.initCause(e);
            throw error;
        }
    }
}
