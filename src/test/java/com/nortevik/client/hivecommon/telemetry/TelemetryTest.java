/*
 * Checks that telemetry events reach the shared StandInWorkspace only when the workspace's feature
 * flag allows it. The workspace records uploaded events and lets each test set the flag and the
 * HTTP status of the flag request. Each test starts with no recorded events, the flag on, status
 * 200 and an empty driver feature-flag cache, so earlier lookups do not carry over between tests.
 * runQuery drives a whole connection with telemetry enabled and returns the statement id, which is
 * used to find that query's event.
 */
package com.nortevik.client.hivecommon.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestSupport;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveOperationContext;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.JsonNode;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.nortevik.client.spark.jdbc.DownloadableFetchClient;
import com.nortevik.client.spark.jdbc.SparkJDBC42Driver;
import com.nortevik.client.stubs.StandInWorkspace;
import com.nortevik.client.support.Pair;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class TelemetryTest
{
    private StandInWorkspace m_standIn;

    /**
     * This map is the driver's feature-flag cache, keyed by host and path part, with a Pair of
     * expiry time in milliseconds and flag value. The tests rely on it being the map the
     * connection reads, since an entry put here changes what runQuery sends.
     */
    private Map<String, Pair<Long, Boolean>> m_cache;

    @BeforeEach
    void reset() throws Exception
    {
        m_standIn = TestSupport.standIn();
        m_standIn.m_telemetryEvents.clear();
        m_standIn.m_telemetryFlag = true;
        m_standIn.m_featureFlagStatus = 200;
        m_cache = new SparkJDBC42Driver().getDriverFeatureFlagCache();
        m_cache.clear();
    }

    /** Connects with telemetry on, runs a query, disconnects; returns the statement's id. */
    private String runQuery() throws Exception
    {
        HiveJDBCSettings settings = TestSupport.settings();
        settings.m_enableTelemetry = true;
        DownloadableFetchClient client = TestSupport.connect(settings);
        HiveOperationContext context = client.executeStatement("SELECT 1");
        client.closeOperation(context);
        client.disconnect();
        return context.m_statementId;
    }

    @Test
    void queryUploadsExecutionEventWithStatementIdAndSystemConfiguration() throws Exception
    {
        String statementId = runQuery();

        JsonNode event = null;
        for (String log : m_standIn.m_telemetryEvents)
        {
            // Each recorded upload is JSON with the driver log under entry.sql_driver_log; path()
            // gives an empty node rather than null, so events of another shape simply fail the id
            // match.
            JsonNode node = new ObjectMapper().readTree(log).path("entry").path("sql_driver_log");
            if (statementId.equals(node.path("sql_statement_id").asText()))
            {
                // If several events share the id, the last one wins.
                event = node;
            }
        }
        // The failure message lists every recorded event, so a failing run shows what was sent.
        assertNotNull(event, m_standIn.m_telemetryEvents.toString());
        assertEquals("ARROW_BASED_SET", event.path("sql_operation").path("execution_result").asText());
        assertTrue(event.path("system_configuration").path("driver_version").asText().matches("\\d+\\.\\d+\\.\\d+"));
        assertEquals("localhost", event.path("driver_connection_params").path("host_info").path("host_url").asText());
        assertTrue(event.path("session_id").isTextual());
    }

    @Test
    void flagOffOrFailedFlagRequestSendsNothing() throws Exception
    {
        // The first half turns the flag off; the second turns it on but makes the flag request
        // answer 500. The cache is cleared between the two, so the second run asks the server
        // again instead of reusing the first result.
        m_standIn.m_telemetryFlag = false;
        runQuery();
        assertTrue(m_standIn.m_telemetryEvents.isEmpty());

        m_cache.clear();
        m_standIn.m_telemetryFlag = true;
        m_standIn.m_featureFlagStatus = 500;
        runQuery();
        assertTrue(m_standIn.m_telemetryEvents.isEmpty());
    }

    @Test
    void unexpiredCachedFlagIsUsedWithoutRequest() throws Exception
    {
        // The key follows the rule tested in cacheKeyIsPathAfterOrgOrWholePath for the default
        // path /sql/protocolv1/o/1234/test. The entry is true and stays valid for 60000 ms;
        // because a flag request would now fail with 500, any upload must come from this entry.
        m_cache.put("localhost/1234/test", new Pair<>(System.currentTimeMillis() + 60000, true));
        m_standIn.m_featureFlagStatus = 500;
        runQuery();
        // At least two uploads show that telemetry ran on the cached flag; the exact count is left
        // open.
        assertTrue(m_standIn.m_telemetryEvents.size() >= 2, m_standIn.m_telemetryEvents.toString());
    }

    @Test
    void cacheKeyIsPathAfterOrgOrWholePath() throws Exception
    {
        // A path of the /o/ form is keyed on what follows /o/, here 1234/abc. Any other path is
        // keyed on the whole path, which gives a double slash after the host.
        Map<String, String> keys = Map.of(
            "/sql/protocolv1/o/1234/abc", "localhost/1234/abc", "/sql/x", "localhost//sql/x");
        for (Map.Entry<String, String> key : keys.entrySet())
        {
            HiveJDBCSettings settings = TestSupport.settings();
            settings.m_httpPath = key.getKey();
            // The task is stopped and then run on this thread; the test only requires that run()
            // still leaves a cache entry under the expected key.
            TelemetryTask task = new TelemetryTask(new AtomicBoolean(), settings, TestSupport.LOGGER);
            task.stopTelemetry();
            task.run();
            assertTrue(m_cache.containsKey(key.getValue()), m_cache.keySet().toString());
        }
    }
}
