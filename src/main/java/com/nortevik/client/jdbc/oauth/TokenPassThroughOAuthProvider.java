/*
 * Supplies the bearer token for OAuth connections that use a token the caller already holds. The
 * constructor runs the inherited decode-and-exchange step once, before any connection work.
 * obtainAccessToken can then either refresh through a configured refresh token or insist on a
 * non-blank access token. On every path that does not throw, it finishes by adding an
 * Authorization header that carries the current access token.
 */
package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

public class TokenPassThroughOAuthProvider extends OauthProvider {

    public TokenPassThroughOAuthProvider(HiveJDBCSettings settings, ILogger logger) throws ErrorException {
        super(settings, logger);
        LogUtilities.logFunctionEntrance(m_logger);
        // Runs at construction, so the configured token is processed before the first
        // obtainAccessToken call; the settings flag is passed through unchanged.
        decodeAndExchangeAccessToken(m_oAuthSettings.m_enableMandatoryTokenExchange);
    }

    /* obtain access token from refresh token if available, fall back to access_token provided*/
    @Override
    public void obtainAccessToken() throws TException {
        LogUtilities.logFunctionEntrance(m_logger);
        // A refresh is tried only when a refresh token is set and the current token fails the
        // expiry check; otherwise the existing access token is used as it is.
        if (null != m_settings.m_oAuthSettings.m_refreshToken && !hasValidAccessTokenJwtExpiry()) {
            try {
                getAccessTokenFromRefresh();
                decodeAndExchangeAccessToken(m_oAuthSettings.m_enableMandatoryTokenExchange);
            } catch (ErrorException e) {
                // If a token is provided, try using it
                if (m_settings.m_oAuthSettings.m_accessToken != null) {
                    // A refresh failure is only logged when an access token is still set, so the
                    // header below is built from that older token.
                    LogUtilities.logError("Error occured during access token request using refresh token.", m_logger);

                    String[] msgParams = e.getMessageParams();
                    if (msgParams != null && msgParams.length > 0) {
                        for (String msgParam : msgParams) {
                            LogUtilities.logError("Following error occured while getting the new access token. " + msgParam, m_logger);
                        }
                    }
                } else {
                    // With no fallback token, the failure becomes a TException that keeps the
                    // detailed message and the original cause.
                    String msg = getDetailedErrorExceptionMessage(e);
                    throw new TException(msg, e.getCause());
                }
            }
        } else if (m_oAuthSettings.m_accessToken == null || m_oAuthSettings.m_accessToken.trim().isEmpty()) { // No token is provided
            // Reached whenever no refresh was attempted, even with a refresh token present, so a
            // null or whitespace-only access token fails here.
            throw new TTransportException("No access token or refresh token provided");
        }
        // Uses whatever access token the settings hold at this point, refreshed or not.
        addCustomOAuthHeader("Authorization", "Bearer " + m_oAuthSettings.m_accessToken);
    }
}
