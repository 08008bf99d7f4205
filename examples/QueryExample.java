/*
 * Drives one client session end to end: main fills a settings object, gets a client from the
 * driver's client factory, and sends every statement through run, which executes it and collects
 * its rows. Results come back as two-element arrays, so only the first two columns of any query
 * reach the caller. The staging statements depend on the temporary folder being listed as an
 * allowed local path before the client is made.
 */
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveOperationContext;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.spark.jdbc.SparkJDBC42Driver;
import com.nortevik.client.support.DriverLogger;
import com.nortevik.client.support.WarningListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Connects to the workspace at localhost:443 with an OAuth access token and refresh token (the
 * arguments), runs a few statements, prints their rows, stages a file to a volume and back, and
 * disconnects. Usage: see README.md.
 */
public class QueryExample
{
    public static void main(String[] args) throws Exception
    {
        HiveJDBCSettings settings = new HiveJDBCSettings();
        settings.m_httpPath = "/sql/protocolv1/o/1234/example";
        settings.m_serverSSLSettings.m_allowSelfSigned = true;
        // args[0] is required; with no arguments this line throws ArrayIndexOutOfBoundsException
        // before anything connects.
        settings.m_oAuthSettings.m_accessToken = args[0];
        // The refresh token is optional and stays null when only one argument is given.
        settings.m_oAuthSettings.m_refreshToken = args.length > 1 ? args[1] : null;
        settings.m_enableTelemetry = true;
        // Sets the block size that the fetch request is built with at execution; run still asks
        // for 100 rows on each fetch.
        settings.m_rowsFetchedPerBlock = 100;
        Path folder = Files.createTempDirectory("staging");
        // The PUT and GET below read and write only inside this folder, so it is listed as the
        // allowed local path.
        settings.m_stagingAllowedLocalPaths = List.of(folder.toString());

        @SuppressWarnings("unchecked")
        IHiveClient<HiveServer2BaseBuffer> client = (IHiveClient<HiveServer2BaseBuffer>) new SparkJDBC42Driver()
            .getClientFactory()
            .createClient(settings, new DriverLogger("example"),
                new WarningListener(HiveJDBCCommonDriver.s_HiveMessages, Locale.getDefault()));

        // Dropping first lets the example run again against the same workspace.
        run(client, "DROP TABLE IF EXISTS people");
        run(client, "CREATE TABLE people(id INT, name VARCHAR(20))");
        run(client, "INSERT INTO people VALUES (1, 'Ada'), (2, 'Brian'), (3, 'Chen')");
        for (Object[] row : run(client, "SELECT id, name FROM people ORDER BY id"))
        {
            System.out.println(row[0] + " | " + row[1]);
        }
        // The query has one column, so each collected row holds null in its second slot; the count
        // covers rows from every fetch.
        List<Object[]> range = run(client, "SELECT X FROM SYSTEM_RANGE(1, 1000)");
        System.out.println("rows downloaded as result files: " + range.size());

        Path local = folder.resolve("hello.txt");
        Files.writeString(local, "hello, volume");
        run(client, "PUT '" + local + "' INTO '/Volumes/main/default/files/hello.txt' OVERWRITE");
        Path back = folder.resolve("back.txt");
        run(client, "GET '/Volumes/main/default/files/hello.txt' TO '" + back + "'");
        System.out.println("read back from the volume: " + Files.readString(back));
        run(client, "REMOVE '/Volumes/main/default/files/hello.txt'");

        client.disconnect();
    }

    /** Runs a statement and gives all of its rows. */
    private static List<Object[]> run(IHiveClient<HiveServer2BaseBuffer> client, String sql) throws Exception
    {
        HiveOperationContext context = client.executeStatement(sql);
        RowsetBuffer<HiveServer2BaseBuffer> buffer = client.createRowsetBuffer(context);
        List<Object[]> rows = new java.util.ArrayList<>();
        // A statement whose operation was closed during execution skips this loop, and run returns
        // an empty list.
        while (context.m_hasOpenOperation)
        {
            client.fetchNRows(context, buffer, 100);
            if (!buffer.m_bufferHasMoreRows)
            {
                // A fetch that brought neither rows nor result links ends the read, even if the
                // operation is still open.
                break;
            }
            for (int row = 0; row < buffer.getNumRows(); row++)
            {
                rows.add(new Object[] {buffer.getBuffer().getValue(row, 0),
                    context.m_rsMdColumns.size() > 1 ? buffer.getBuffer().getValue(row, 1) : null});
            }
        }
        return rows;
    }
}
