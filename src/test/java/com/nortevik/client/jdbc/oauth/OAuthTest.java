/*
 * Tests token pass-through OAuth against the StandInWorkspace, which issues access and refresh
 * tokens and records the last bearer token it received. The tests cover refreshing an expired
 * token during a real query and failing early when no token is given. They also cover what
 * TokenPassThroughOAuthProvider does when the refresh request fails, both with and without an
 * access token to fall back on.
 */
package com.nortevik.client.jdbc.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestSupport;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.spark.jdbc.DownloadableFetchClient;
import com.nortevik.client.support.exceptions.ErrorException;

import org.junit.jupiter.api.Test;

class OAuthTest
{
    @Test
    void anExpiredAccessTokenIsRefreshedAndTheNewTokenReachesTheServer() throws Exception
    {
        HiveJDBCSettings settings = TestSupport.settings();
        // A negative lifetime gives a token that is already expired when issued.
        String expired = TestSupport.standIn().issueAccessToken(-60);
        settings.m_oAuthSettings.m_accessToken = expired;
        settings.m_oAuthSettings.m_refreshToken = TestSupport.standIn().issueRefreshToken();

        DownloadableFetchClient client = TestSupport.connect(settings);
        assertEquals(1, TestSupport.query(client, "SELECT 1").size());
        client.disconnect();

        // The refresh writes the new token back into the caller's settings, and the server saw
        // that same token last, so requests after the refresh used it.
        assertNotEquals(expired, settings.m_oAuthSettings.m_accessToken);
        assertEquals(settings.m_oAuthSettings.m_accessToken, TestSupport.standIn().m_lastBearerToken);
    }

    @Test
    void withoutAnyTokenTheConnectionFails() throws Exception
    {
        HiveJDBCSettings settings = TestSupport.settings();
        // settings() sets no refresh token, so with the access token cleared the connection has
        // neither.
        settings.m_oAuthSettings.m_accessToken = null;
        ErrorException error = assertThrows(ErrorException.class, () -> TestSupport.connect(settings));
        assertTrue(error.getMessage().contains("No access token or refresh token provided"), error.getMessage());
    }

    @Test
    void aFailedRefreshGoesOnWithTheGivenTokenOrFailsWithTheDetailedMessage() throws Exception
    {
        HiveJDBCSettings settings = TestSupport.settings();
        String expired = TestSupport.standIn().issueAccessToken(-60);
        settings.m_oAuthSettings.m_accessToken = expired;
        // The server does not accept this value as a refresh token, so the refresh request fails.
        settings.m_oAuthSettings.m_refreshToken = "not-a-refresh-token";
        TokenPassThroughOAuthProvider provider = new TokenPassThroughOAuthProvider(settings, TestSupport.LOGGER);
        provider.obtainAccessToken();
        // Even though the refresh failed, the given expired token is kept and sent as the bearer
        // header.
        assertEquals("Bearer " + expired, provider.m_customOAuthHeaders.get("Authorization"));

        settings.m_oAuthSettings.m_accessToken = null;
        // With no access token to fall back on, the failure is thrown, and its message starts with
        // the HTTP status of the token request.
        TException error = assertThrows(TException.class, provider::obtainAccessToken);
        assertTrue(error.getMessage().startsWith("OAuth token request failed: 400"), error.getMessage());
    }
}
