/*
 * Runs a 1000-row query against the workspace and checks cloud fetch from the client side. Rows
 * must arrive complete and in order, and downloads that fail or whose links expire must be
 * requested again. Downloads require SSL, a file whose size differs from its link is not used, and
 * a handler that is run again makes waiters block until its new download ends. settings() turns
 * off the wait between retries, and fetchAll() pages through the whole result and checks each
 * value.
 */
package com.nortevik.client.spark.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestSupport;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.HttpErrorEmulationSettings;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowResultLink;
import com.nortevik.client.support.exceptions.ErrorException;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** 1000 rows, fetched in pages of 150 rows, come as result files of 100 rows. */
class CloudFetchTest
{
    /**
     * fetchAll expects this query to return the values 1 to 1000 in column 0, in this order.
     */
    private static final String SQL = "SELECT X FROM SYSTEM_RANGE(1, 1000)";

    private static HiveJDBCSettings settings() throws Exception
    {
        HiveJDBCSettings settings = TestSupport.settings();
        // Pages of 150 rows against files of 100 rows make page boundaries and file boundaries
        // fall in different places.
        settings.m_rowsFetchedPerBlock = 150;
        // With no wait between download retries, the retry tests run quickly.
        settings.m_downloadableResultSettings.m_downloadRetryWaitTime = 0;
        return settings;
    }

    /** Fetches the whole result and checks that it is whole and in order. */
    private static DownloadableExecutionContext fetchAll(HiveJDBCSettings settings) throws Exception
    {
        DownloadableFetchClient client = TestSupport.connect(settings);
        try
        {
            DownloadableExecutionContext context = (DownloadableExecutionContext) client.executeStatement(SQL);
            RowsetBuffer<HiveServer2BaseBuffer> buffer = client.createRowsetBuffer(context);
            // This holds the next expected value; it reaches 1001 only if every value from 1 to
            // 1000 came exactly once and in order.
            long next = 1;
            do
            {
                client.fetchNRows(context, buffer, 150);
                // The m_bufferHasMoreRows check skips reading the rows of the final fetch, which
                // brings no more rows.
                for (int row = 0; buffer.m_bufferHasMoreRows && row < buffer.getNumRows(); row++)
                {
                    // next is boxed to a Long for the comparison, so the column value must come
                    // back as a Long.
                    assertEquals(next++, buffer.getBuffer().getValue(row, 0));
                }
            }
            while (buffer.m_bufferHasMoreRows);
            assertEquals(1001, next);
            return context;
        }
        finally
        {
            // The connection is closed even when an assertion fails.
            client.disconnect();
        }
    }

    @Test
    void resultLargerThanAPageComesWholeAndInOrderThroughLz4Files() throws Exception
    {
        DownloadableExecutionContext context = fetchAll(settings());

        // These values recorded on the context show that the rows came from downloaded LZ4 result
        // files.
        assertTrue(context.m_isServerReturnedResultLinks);
        assertTrue(context.m_isLz4Compressed);
        assertTrue(0 < context.m_downloadedResultFilesSize);
    }

    @Test
    void downloadWithAnErrorStatusIsAskedForAgain() throws Exception
    {
        HiveJDBCSettings settings = settings();
        // The driver's Download calls answer 500 as these emulation settings select; m_apiIndex
        // counts the Download calls made.
        HttpErrorEmulationSettings emulation = new HttpErrorEmulationSettings(500, 2, 3);
        settings.m_thriftHTTPSettings.m_httpErrorEmulationSettingsMap.put("Download", emulation);

        fetchAll(settings);

        // More downloads than the 10 files: the failed ones came again.
        assertTrue(10 < emulation.m_apiIndex, String.valueOf(emulation.m_apiIndex));
    }

    @Test
    void expiredLinkIsAskedForAgainNotWaitedOnAndTheExpiryBufferIsInSeconds() throws Exception
    {
        HiveJDBCSettings settings = settings();
        settings.m_downloadableResultSettings.m_downloadTimeout = 0;
        // The workspace sends its next two links already expired.
        TestSupport.standIn().m_expiredLinksToSend = 2;

        // assertTimeoutPreemptively aborts the fetch after 30 s, so a driver that waits on an
        // expired link fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> fetchAll(settings));
        // A count of zero shows that both expired links were sent and that the fetch still
        // completed.
        assertEquals(0, TestSupport.standIn().m_expiredLinksToSend);

        // Links live 600 s: a buffer of 700 s makes each of them too close to expiry.
        settings.m_downloadableResultSettings.m_resultFileLinkExpiryBuffer = 700;
        // With retries capped at 2, the fetch gives up. The expected text is built from the
        // message key with the same parameters, so the test does not depend on the wording in the
        // bundle.
        settings.m_downloadableResultSettings.m_maxDownloadRetries = 2;
        ErrorException error = assertThrows(ErrorException.class, () -> fetchAll(settings));
        assertEquals(message(HiveJDBCMessageKey.FILE_DOWNLOAD_RETRY_EXCEEDED, "***", "3"), error.getMessage());
    }

    @Test
    void downloadWithSslOffFailsWhenSslIsRequired() throws Exception
    {
        HiveJDBCSettings settings = settings();
        DownloadableFetchClient client = TestSupport.connect(settings);
        // SSL is turned off only after connecting, on the settings object the client was given, so
        // connecting still works and only the download step sees SSL off.
        settings.m_serverSSLSettings.m_enableSSL = false;

        ErrorException error = assertThrows(ErrorException.class, () -> TestSupport.query(client, SQL));
        assertEquals(message(HiveJDBCMessageKey.FILE_DOWNLOAD_SSL_NOT_ENABLED), error.getMessage());
        client.disconnect();
    }

    @Test
    void fileOfAnotherSizeThanItsLinkIsNotUsed() throws Exception
    {
        DownloadableFetchClient client = TestSupport.connect(settings());
        DownloadableExecutionContext context = (DownloadableExecutionContext) client.executeStatement(SQL);
        RowsetBuffer<HiveServer2BaseBuffer> buffer = client.createRowsetBuffer(context);
        client.fetchNRows(context, buffer, 150);
        // This is the second link from the first fetch; the deep copy below gets a byte count that
        // is one off.
        TSparkArrowResultLink link = buffer.getBuffer().m_hiveServer2Buffer.getResults().getResultLinks().get(1);
        ResultFileDownloadManager manager = ResultFileDownloadManager.getResultFileDownloadManager();
        // The handlers for the real links are removed, so only the altered link is pending.
        context.m_resultFileDownloadHandlers.clear();

        // A byte count one short and one over must both be refused.
        for (long delta : new long[] {-1, 1})
        {
            manager.addFileLinks(context, List.of(link.deepCopy().setBytesNum(link.getBytesNum() + delta)));

            // No file is handed over. Instead the context is marked for a retry from row offset
            // 100, the start of the second file, and the buffer still holds the first page's first
            // value, 1.
            assertFalse(manager.getNextDownloadedFile(context, buffer));
            assertTrue(context.m_downloadNeedRetry);
            assertEquals(100, context.m_fetchResultsReq.getStartRowOffset());
            assertEquals(1L, buffer.getBuffer().getValue(0, 0));
        }
        client.disconnect();
    }

    @Test
    void handlerRunAgainIsWaitedOnTillItsNewDownloadEnds() throws Exception
    {
        // The first run has an expiry time of 0 and no file link; the test needs nothing from it
        // except that run() returns.
        ResultFileDownloadHandler handler = new ResultFileDownloadHandler(
            new DownloadableExecutionContext(settings()), new TSparkArrowResultLink().setExpiryTime(0));
        handler.run();
        try (ServerSocket server = new ServerSocket(0))
        {
            // The second run gets a link to a socket that accepts the connection but never
            // answers, with an expiry that cannot pass.
            handler.m_resultLink.setFileLink("http://localhost:" + server.getLocalPort()).setExpiryTime(Long.MAX_VALUE);
            new Thread(handler).start();
            try (Socket download = server.accept())
            {
                // While that download hangs, asking for the result must block; the 1 s timeout
                // shows the waiter is held by the new run and not answered from the first.
                CompletableFuture<Boolean> waiter = CompletableFuture.supplyAsync(handler::isFileDownloadSuccessfully);
                assertThrows(TimeoutException.class, () -> waiter.get(1, TimeUnit.SECONDS));
            }
        }
    }

    private static String message(HiveJDBCMessageKey key, String... params)
    {
        // The expected text is built from the driver's own message bundle, the same way the driver
        // builds it, so the wording is not repeated here.
        return HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(key.name(), params).getMessage();
    }
}
