/*
 * Runs the PUT, GET and REMOVE staging statements through DownloadableFetchClient.executeStatement
 * and judges each outcome by file contents or by the text of the ErrorException thrown. Before
 * each test a new client is connected with settings whose only allowed local staging path is the
 * in folder of a fresh JUnit temporary directory, and it is disconnected after. Tests change
 * m_settings between statements and expect later statements to obey, so the assertions rely on the
 * client reading that same settings object for each statement. The last test builds a staging
 * response by hand and passes it straight to handleUCVolumeIngestionFlow.
 */
package com.nortevik.client.spark.jdbc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.nortevik.client.TestSupport;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveOperationContext;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.*;
import com.nortevik.client.support.exceptions.ErrorException;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Staging statements against the stand-in's volumes. */
class VolumeStagingTest
{
    /**
     * JUnit creates a new directory for each test and deletes it afterwards, so files from one
     * test never reach another.
     */
    @TempDir
    Path m_dir;

    /**
     * Kept so that tests can change the allowed paths of the connected client without
     * reconnecting.
     */
    private HiveJDBCSettings m_settings;

    private DownloadableFetchClient m_client;

    @BeforeEach
    void connect() throws Exception
    {
        m_settings = TestSupport.settings();
        // Files.createDirectory throws if the folder already exists, which cannot happen here
        // because the temporary directory is new for each test.
        m_settings.m_stagingAllowedLocalPaths = List.of(Files.createDirectory(m_dir.resolve("in")).toString());
        m_client = TestSupport.connect(m_settings);
    }

    @AfterEach
    void disconnect() throws Exception
    {
        m_client.disconnect();
    }

    @Test
    void putGetAndRemove() throws Exception
    {
        byte[] bytes = new byte[300000];
        // The fixed seed 3 gives the same 300000 bytes on each run, so a failure can be
        // reproduced.
        new Random(3).nextBytes(bytes);
        Path file = Files.write(m_dir.resolve("in/up.bin"), bytes);
        run("PUT '" + file + "' INTO '/Volumes/a/b/job.bin'");
        // The GET text is kept so it can be run again after REMOVE, when the volume path is gone
        // and the test expects an HTTP 404 error.
        String get = "GET '/Volumes/a/b/job.bin' TO '" + m_dir.resolve("in/down.bin") + "'";
        run(get);
        assertArrayEquals(bytes, Files.readAllBytes(m_dir.resolve("in/down.bin")));
        run("REMOVE '/Volumes/a/b/job.bin'");
        assertFails("HTTP 404", () -> run(get));
    }

    @Test
    void localFilesMustLieUnderAnAllowedPath() throws Exception
    {
        Path file = Files.writeString(m_dir.resolve("in/x.txt"), "x");
        // Succeeds because x.txt lies under the allowed in folder; it creates rm.txt for the
        // REMOVE below.
        run("PUT '" + file + "' INTO '/Volumes/a/b/rm.txt'");
        m_settings.m_stagingAllowedLocalPaths = null;
        // With the list null, the same PUT that just worked is expected to fail with a message
        // saying no allowed paths are set.
        assertFails("none are set", () -> run("PUT '" + file + "' INTO '/Volumes/a/b/rm.txt'"));
        // REMOVE names no local file, so it still runs while the list is null.
        run("REMOVE '/Volumes/a/b/rm.txt'");
        m_settings.m_stagingAllowedLocalPaths = List.of(m_dir + "/in");
        // rm.txt is already removed, so the HTTP 404 shows the path check let REMOVE through and
        // the volume itself refused it.
        assertFails("HTTP 404", () -> run("REMOVE '/Volumes/a/b/rm.txt'"));
        // The text in/../x.txt contains the in folder but resolves to m_dir/x.txt, outside it; the
        // test expects a refusal, so the path must be judged after normalising.
        assertFails("not under", () -> run("PUT '" + m_dir.resolve("in/../x.txt") + "' INTO '/Volumes/a/b/out.txt'"));
        run("PUT '" + file + "' INTO '/Volumes/a/b/out.txt'");
        // m_dir/inner.txt starts with the text m_dir/in yet lies outside the in folder, so a bare
        // string prefix check would accept it; the test expects it refused.
        assertFails("not under", () -> run("GET '/Volumes/a/b/out.txt' TO '" + m_dir.resolve("inner.txt") + "'"));
    }

    @Test
    void fewerThanThreeDetailsFail() throws Exception
    {
        HiveOperationContext context = new HiveOperationContext(m_settings);
        context.m_isStagingOperation = true;
        TStatus ok = new TStatus(TStatusCode.SUCCESS_STATUS);
        // The response is marked as staging and carries direct results with one Arrow batch of one
        // row holding only two values, an operation name and a URL.
        context.m_executeResponse = new TExecuteStatementResp(ok).setDirectResults(new TSparkDirectResults().setResultSet(
            new TFetchResultsResp(ok).setResults(new TRowSet(0).setArrowBatches(List.of(
                new TSparkArrowBatch(ByteBuffer.wrap(arrowRow("REMOVE", "https://localhost/v")), 1))))));
        // The client is expected to reject the row rather than act on it, naming the details as
        // not sufficient.
        assertFails("not sufficient", () -> m_client.handleUCVolumeIngestionFlow(context));
    }

    private void run(String statement) throws Exception
    {
        m_client.executeStatement(statement);
    }

    private static void assertFails(String reason, Executable call)
    {
        ErrorException e = assertThrows(ErrorException.class, call);
        // The message is also the failure text, so an unexpected error shows what was thrown.
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }

    /** An Arrow stream of one row of text values. */
    private static byte[] arrowRow(String... values) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<FieldVector> columns = new ArrayList<>();
        try (RootAllocator allocator = new RootAllocator())
        {
            for (String value : values)
            {
                // Each value gets its own column named c0, c1 and so on, with one entry at index
                // 0; setSafe grows the unallocated vector to fit.
                VarCharVector column = new VarCharVector("c" + columns.size(), allocator);
                column.setSafe(0, value.getBytes(UTF_8));
                columns.add(column);
            }
            // Closing the root closes the column vectors before the allocator closes, and
            // RootAllocator.close throws if any memory is still held.
            try (VectorSchemaRoot root = new VectorSchemaRoot(columns);
                ArrowStreamWriter writer = new ArrowStreamWriter(root, null, out))
            {
                root.setRowCount(1);
                // writeBatch writes the schema first because start was not called, and closing the
                // writer writes the end of the stream.
                writer.writeBatch();
            }
        }
        // Read only after both try blocks so the bytes include the end of the stream.
        return out.toByteArray();
    }
}
