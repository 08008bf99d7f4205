/*
 * Shares one StandInWorkspace and one SparkJDBC42Driver across all tests in the JVM, both created
 * on the first call to standIn(). settings() builds connection settings aimed at that workspace
 * with a freshly issued access token. connect() turns settings into a DownloadableFetchClient
 * through the driver's client factory. query() pages through a statement's result and copies every
 * value into row arrays.
 */
package com.nortevik.client;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveOperationContext;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.spark.jdbc.DownloadableFetchClient;
import com.nortevik.client.spark.jdbc.SparkJDBC42Driver;
import com.nortevik.client.stubs.StandInWorkspace;
import com.nortevik.client.support.DriverLogger;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.WarningListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The stand-in workspace of the tests, settings for it, and a client's whole result. */
public final class TestSupport
{
    /**
     * The port is read from the standin.port system property, with 443 as the default; the same
     * value starts the server and fills client settings, so the two agree.
     */
    public static final int PORT = Integer.getInteger("standin.port", 443);

    public static final ILogger LOGGER = new DriverLogger("test");

    private static StandInWorkspace s_standIn;

    private static SparkJDBC42Driver s_driver;

    public static synchronized StandInWorkspace standIn() throws Exception
    {
        // The method is synchronized, so only the first caller starts the server and creates the
        // driver; later callers get the same instance back.
        if (null == s_standIn)
        {
            s_standIn = StandInWorkspace.start(PORT);
            s_driver = new SparkJDBC42Driver();
        }
        return s_standIn;
    }

    public static HiveJDBCSettings settings() throws Exception
    {
        HiveJDBCSettings settings = new HiveJDBCSettings();
        settings.m_port = PORT;
        settings.m_httpPath = "/sql/protocolv1/o/1234/test";
        settings.m_serverSSLSettings.m_allowSelfSigned = true;
        // Calling standIn() here also starts the server if no test has done so yet, so a token can
        // be issued.
        settings.m_oAuthSettings.m_accessToken = standIn().issueAccessToken(3600);
        return settings;
    }

    public static DownloadableFetchClient connect(HiveJDBCSettings settings) throws Exception
    {
        // This sets s_driver when no earlier call has, because the driver field is assigned only
        // inside standIn(); a caller that builds its own settings would otherwise reach a null
        // driver.
        standIn();
        return (DownloadableFetchClient) s_driver.getClientFactory().createClient(
            settings, LOGGER, new WarningListener(HiveJDBCCommonDriver.s_HiveMessages, Locale.ROOT));
    }

    public static List<Object[]> query(DownloadableFetchClient client, String sql) throws Exception
    {
        HiveOperationContext context = client.executeStatement(sql);
        List<Object[]> rows = new ArrayList<>();
        RowsetBuffer<HiveServer2BaseBuffer> buffer = client.createRowsetBuffer(context);
        // The loop runs while the operation is open on the server, asking fetchNRows for the
        // configured page size each time.
        while (context.m_hasOpenOperation)
        {
            client.fetchNRows(context, buffer, context.m_settings.m_rowsFetchedPerBlock);
            // A fetch that reports no more rows ends the loop before the buffer is read, so the
            // final fetch adds nothing to the list.
            if (!buffer.m_bufferHasMoreRows)
            {
                break;
            }
            for (int row = 0; row < buffer.getNumRows(); row++)
            {
                // Each row gets one array, as wide as the result set's column metadata.
                Object[] values = new Object[context.m_rsMdColumns.size()];
                for (int column = 0; column < values.length; column++)
                {
                    values[column] = buffer.getBuffer().getValue(row, column);
                }
                rows.add(values);
            }
        }
        return rows;
    }
}
