/*
 * Decides whether the server permits driver telemetry and caches that answer until its TTL runs
 * out. While the stored expiry lies ahead, getTelemetryFeatureFlag returns the stored flag. Once
 * the expiry passes, it first tries a driver-wide cache keyed by host and path. Failing that, it
 * sends a GET whose JSON body setTelemetryFlagFromResponse turns into the flag, a new expiry and a
 * cache entry. Flag and expiry are guarded by the instance monitor, while the bearer token has its
 * own lock.
 */
package com.nortevik.client.hivecommon.telemetry;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.CloseableHttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpGet;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.util.EntityUtils;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.JsonNode;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.Pair;

import java.util.concurrent.ConcurrentHashMap;

public class TelemetryFeatureFlagManager 
{
    /**
     * Fetches the expiry-and-flag map from the driver singleton when it is a HiveJDBCCommonDriver,
     * and otherwise returns null. Callers null-check the result and fetch it again on each use.
     */
    public ConcurrentHashMap<String, Pair<Long, Boolean>> getDriverFeatureFlagCache()
    {
        if (DSIDriverSingleton.getInstance() instanceof HiveJDBCCommonDriver)
        {
            HiveJDBCCommonDriver driver = (HiveJDBCCommonDriver) DSIDriverSingleton.getInstance();
            return driver.getDriverFeatureFlagCache();
        }
        return null;
    }

    //default telemetry is disabled until proven otherwise.
	private boolean m_serverTelemetryFeatureFlag = false;

    //default value is 0.
	private long m_flagExpireTime = 0;

    private String m_featureFlagEndpoint;
    private CloseableHttpClient m_httpClient;
    private String m_authToken;
    private final Object m_authTokenLock = new Object();
    private ILogger m_logger;
    private String m_dbrTuple;

    /**
     * The cache key is computed first, so a null HTTP path throws before the client check runs.
     * With OAUTH_2 the OAuth access token becomes the bearer token; every other mechanism sends
     * the password.
     */
    public TelemetryFeatureFlagManager(ILogger logger, HiveJDBCSettings settings, CloseableHttpClient httpClient)
    {
        LogUtilities.logFunctionEntrance(logger);
        this.m_logger = logger;
        m_dbrTuple = getDBRTupleForCaching(settings.m_host, settings.m_httpPath);


        if (httpClient == null) {
            throw new IllegalArgumentException("HTTP client cannot be null");
        }
        
        this.m_httpClient = httpClient;

        this.m_featureFlagEndpoint = String.format(
                "https://%s/api/2.0/connector-service/feature-flags/JDBC/%d.%d.%d",
                settings.m_host,
                2,
                8,
                0);

        if (settings.m_authMech == AuthMech.OAUTH_2)
        {
            m_authToken = settings.m_oAuthSettings.m_accessToken;
        }
        else
        {
            m_authToken = settings.m_password;
        }
    }

    public synchronized boolean getTelemetryFeatureFlag()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        // The expiry starts at 0, so the first call always refreshes. Later calls skip all work
        // until the clock reaches the stored expiry.
        if (System.currentTimeMillis() >= m_flagExpireTime) {
            Pair<Long, Boolean> cacheValue = null;
            if (getDriverFeatureFlagCache() != null)
            {
                cacheValue = getDriverFeatureFlagCache().get(m_dbrTuple);
            }

            // A driver-cache entry counts only while its expiry is still in the future. Adopting
            // that expiry keeps this instance from refreshing before the entry would lapse.
            if (cacheValue != null && cacheValue.key() > System.currentTimeMillis())
            {
                m_flagExpireTime = cacheValue.key();
                m_serverTelemetryFeatureFlag = cacheValue.value();
                LogUtilities.logDebug("Using cached feature flag: " + m_serverTelemetryFeatureFlag, m_logger);
                return m_serverTelemetryFeatureFlag;
            }

            final HttpGet request = new HttpGet(m_featureFlagEndpoint);
            try {                
                request.setHeader("Content-type", "application/json");
                // Reading under the token lock makes a token stored by setAuthToken on another
                // thread visible to this request.
                synchronized (m_authTokenLock)
                {
                    request.setHeader("Authorization", String.format("Bearer %s", m_authToken));
                }
                                    
                try (CloseableHttpResponse response = m_httpClient.execute(request)) {
                    final int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode == 200) {
                        // The parser's return value is ignored, and the field it set, or left
                        // unchanged, is returned.
                        setTelemetryFlagFromResponse(EntityUtils.toString(response.getEntity()));
                        return m_serverTelemetryFeatureFlag;
                    }
                    
                    LogUtilities.logError(String.format("Telemetry connectivity service failed with status: %d", statusCode), m_logger);
                    // On a non-200 status or an exception the flag turns false but the expiry is
                    // left as it was, so the next call sends the request again.
                    m_serverTelemetryFeatureFlag = false;
                    return false;
                }
            } catch (Exception e) {
                LogUtilities.logInfo("Telemetry connectivity service failed.", m_logger);
                LogUtilities.logInfo(e, m_logger);
                m_serverTelemetryFeatureFlag = false;
                return false;
            }
        }
        return m_serverTelemetryFeatureFlag;
    }

    /**
     * Sets the expiry from ttl_seconds, then uses the first flags entry whose name contains the
     * driver's marker substring as the flag and caches both values. It returns true only in that
     * case. A null parse or a missing ttl_seconds leaves flag and expiry unchanged.
     */
    private boolean setTelemetryFlagFromResponse(String content) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(content);
            
            if (root == null) {
                LogUtilities.logError("Feature flag response is null or empty", m_logger);
                return false;
            }
            
            /* example response:
             * "flags": [
                    {
                    "name": "databricks.partnerplatform.clientConfigsFeatureFlags.enableTelemetryForNodejs",
                    "value": "true"
                    },
                    {
                    "name": "databricks.partnerplatform.clientConfigsFeatureFlags.enableTelemetryForPowerbi",
                    "value": "true"
                    }
                ],
                "ttl_seconds": 300
             */
            
            // Get TTL from the response
            JsonNode ttlNode = root.get("ttl_seconds");
            if (ttlNode == null) {
                LogUtilities.logError("Feature flag response missing ttl_seconds field", m_logger);
                return false;
            }
            
            long ttlSeconds = ttlNode.asLong();
            // this is to account for any delay in receiving the response by adjusting the expiry time accordingly
            m_flagExpireTime = System.currentTimeMillis() + (ttlSeconds - 5) * 1000;
            LogUtilities.logDebug("Feature flag TTL seconds: " + ttlSeconds, m_logger);
            
            JsonNode flagsArray = root.get("flags");
            if (flagsArray != null && flagsArray.isArray()) {
                for (JsonNode flagObj : flagsArray) {
                    JsonNode nameNode = flagObj.get("name");
                    JsonNode valueNode = flagObj.get("value");
                    
                    if (nameNode != null && valueNode != null) {
                        String name = nameNode.asText();
                        String value = valueNode.asText();

                        if (name.contains("enableTelemetryForSimbaJdbc")) {
                            LogUtilities.logInfo("Telemetry feature flag from server is set to " + value, m_logger);
                            // Jackson's asBoolean maps the text true to true and any other text to
                            // false.
                            m_serverTelemetryFeatureFlag = valueNode.asBoolean();
                            if (getDriverFeatureFlagCache() != null)
                            {
                                getDriverFeatureFlagCache().put(m_dbrTuple, new Pair<>(m_flagExpireTime, m_serverTelemetryFeatureFlag));
                            }
                            return true;
                        }
                    } else {
                        LogUtilities.logWarning("Feature flag missing name or value field", m_logger);
                    }
                }
            }
            // Without a matching entry the flag becomes false while the new expiry stays set.
            // False is then held until the TTL ends, and the driver cache is not updated.
            m_serverTelemetryFeatureFlag = false;
            return false;
        } catch (Exception e) {
            LogUtilities.logError(e, m_logger);
            m_serverTelemetryFeatureFlag = false;
            return false;
        }
    }

    /**
     * this tuple is used for caching telemetry values
     * takes in host name and http path from url
     * eg: for host "host.example" and httpPath "/sql/protocolv1/o/<orgId>/<clusterId>"
     * to return - host.example/<orgId>/<clusterId>
     * @param host the host name
     * @param path the http path
     * @return the cache key made of the host and the part of the path after "/o/"
     */
    private String getDBRTupleForCaching(String host, String path)
    {
        // Adding 3 turns a miss (-1) into 2, which the check below rejects. For path
        // /sql/protocolv1/o/123/456 (25 characters) the marker starts at 15, idx is 18 and 18 <
        // 23, so the key is host/123/456. A path without the marker, or with two or fewer
        // characters after it, is kept whole.
        int idx = path.indexOf("/o/") + 3;
        // The substring is taken only when "/o/" is found and more than 2 characters follow it;
        // otherwise the full path is kept.
        if (idx > 2 && idx < path.length() - 2)
        {
            path = path.substring(idx);
        }
        return String.format("%s/%s", host, path);
    }

    /**
     * Returns the stored flag without checking expiry or contacting the server.
     */
    public synchronized boolean getCurrentServerTelemetryFeatureFlag()
    {
        return m_serverTelemetryFeatureFlag;
    }

    public synchronized long getFlagExpireTime()
    {
        return m_flagExpireTime;
    }

    /**
     * Allows updating the auth token for the feature flag endpoint.
     * @param token a new token for feature flag REST endpoint token
     */
    public void setAuthToken(String token)
    {
        // Takes the token lock rather than the instance monitor, so a new token can be stored
        // while getTelemetryFeatureFlag holds the monitor during an HTTP call. The next request
        // sends the new token.
        synchronized (m_authTokenLock)
        {
            m_authToken = token;
        }
    }
}
