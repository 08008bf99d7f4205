package com.nortevik.client.hivecommon;

/** OAuth 2.0 settings of the token pass-through flow. */
public class OAuthSettings
{
    public String m_accessToken;

    /**
     * This is null when there is no refresh token, as in the example with one argument.
     */
    public String m_refreshToken;

    public boolean m_enableMandatoryTokenExchange = false;

    /** The token endpoint; by default /oidc/v1/token on the workspace. */
    public String m_tokenEndpoint;
}
