/*
 * Runs HiveServer2 fetches whose results may come back inline or as result file links that are
 * downloaded separately. fetchNRows first fetches from the server and, if links come back, hands
 * them to a ResultFileDownloadManager taken from the driver singleton. It then keeps pulling
 * downloaded files into the row buffer, fetching more links whenever none is ready. Per-operation
 * download state lives in the DownloadableExecutionContext made by createExecutionContext.
 * disconnect and transport failures unregister this client from the manager, and staging
 * operations are served from the first Arrow batch of their result.
 */
package com.nortevik.client.spark.jdbc;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.exceptions.OperationCanceledException;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.HS2ClientWrapper;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.api.HiveOperationContext;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.CommonTestProperty;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowBatch;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.spark.api.SparkHS2OAuthClientWrapper;
import com.nortevik.client.spark.arrow.ArrowBuffer;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.List;

public class DownloadableFetchClient extends HS2Client
{
    /**
     * Used only under the EnableTestResultFileListLimit test property: a monitor request list of
     * 11 or more entries makes fetchNRows throw.
     */
    private final int RESULT_SET_TEST_LIMIT = 10;

    /**
     * Position in the staging details list that holds the operation name; REMOVE is the one
     * operation accepted when no allowed local paths are configured.
     */
    public static final int STAGING_OPERATION_INDEX = 0;
    public static final String STAGING_OPERATION_REMOVE = "REMOVE";

    /**
     * Stays null until a fetch first returns result links; the download loop in fetchNRows calls
     * it without a null check.
     */
    private ResultFileDownloadManager m_resultFileDownloadManager;

    public DownloadableFetchClient(
            HiveJDBCSettings settings,
            TProtocol tProtocol, ILogger logger, IWarningListener warningListener) throws ErrorException
    {
        super(settings, tProtocol, logger, warningListener);
    }

    @Override
    public void disconnect() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // The finally block unregisters this client from the download manager even when the
        // inherited disconnect throws.
        try
        {
            super.disconnect();
        }
        finally
        {
            unregisterClient();
        }
    }

    /**
     * Cloud results are handled in two phases: the first call, made before any links are seen,
     * registers the links it receives. That call and every later one then loop until the manager
     * yields a downloaded file or the server and retry state show nothing is left.
     */
    @Override
    public void fetchNRows(
            HiveOperationContext operationContext,
            RowsetBuffer<HiveServer2BaseBuffer> rowBuffer,
            int maxRows) throws ErrorException, OperationCanceledException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Starts optimistic; fetchFromServer or the end of this method lowers it when no rows
        // remain.
        rowBuffer.m_bufferHasMoreRows = true;
        // Only the first fetch of an operation goes here; once the server has returned links,
        // later calls skip straight to the download loop.
        if (!operationContext.m_isServerReturnedResultLinks)
        {
            fetchFromServer(operationContext, rowBuffer, maxRows);

            // If there are no cloud fetch links process the results as before
            if(!operationContext.m_isServerReturnedResultLinks)
            {
                // Since results have already been fetched set m_hasOpenOperation as needed
                if (rowBuffer.m_bufferHasMoreRows)
                {
                    operationContext.m_hasOpenOperation = true;
                }

                // If server has returned all the rows, then lazily close the operation.
                // Otherwise it will be closed once fetching is complete.
                if (!operationContext.m_serverHasMoreRows)
                {
                    closeOperation(operationContext);
                }

                return;
            }

            // Created lazily, and the cast assumes the driver singleton is a SparkJDBC42Driver,
            // whereas unregisterClient checks this first.
            if (null == m_resultFileDownloadManager)
            {
                m_resultFileDownloadManager = ((SparkJDBC42Driver)DSIDriverSingleton.getInstance()).getResultFileDownloadManager(this);
            }

            // This cast needs operationContext to be the DownloadableExecutionContext type that
            // createExecutionContext returns.
            DownloadableExecutionContext sparkCtx = (DownloadableExecutionContext)operationContext;
            m_resultFileDownloadManager.addFileLinks(
                    sparkCtx, rowBuffer.getBuffer().m_hiveServer2Buffer.getResults().getResultLinks());

            // Test-only guard that fails the fetch when too many download requests are queued.
            if (m_settings.m_commonTestProperty == CommonTestProperty.EnableTestResultFileListLimit)
            {
                ResultFileDownloadMonitor monitor = ResultFileDownloadMonitor.getResultFileDownloadMonitor();
                int listSize = monitor.getRequestListSize();
                if(listSize > RESULT_SET_TEST_LIMIT)
                {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.RESULT_FILE_LIST_TEST.name(), String.valueOf(listSize));
                }
            }
        }

        // Throw an error If SSL is not enabled for cloud fetch result download.
        if (operationContext.m_settings.m_downloadableResultSettings.m_isSslRequiredForQueryResultDownload &&
            (null == operationContext.m_settings.m_serverSSLSettings || !operationContext.m_settings.m_serverSSLSettings.m_enableSSL))
        {
            // This check runs on every cloud fetch call, after the first call's links are already
            // registered but before any downloaded rows reach the buffer.
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.FILE_DOWNLOAD_SSL_NOT_ENABLED.name());
        }

        // If the operation context is cloud fetch then the drive will expect rowBuffer to contain
        // the result file URL,startRow and endRow.
        // Use result fetcher to download the next downloaded file
        DownloadableExecutionContext sparkCtx = (DownloadableExecutionContext)operationContext;
        // Each iteration asks the manager for the next downloaded file; the body runs only while
        // that call finds none, and it may fetch more links from the server before the next
        // attempt.
        while (!m_resultFileDownloadManager.getNextDownloadedFile(sparkCtx, rowBuffer))
        {
            // Fetch backend results until the server indicates has no more rows AND no retry is needed
            if(!sparkCtx.m_downloadNeedRetry && !sparkCtx.m_serverHasMoreRows)
            {
                // Update rowBuffer hasMoreRows
                rowBuffer.m_bufferHasMoreRows = false;
                // Aggressively close the operation
                closeOperation(sparkCtx);
                return;
            }

            // Pulls the next batch of links; on a retry this also asks the server again after a
            // failed download.
            fetchFromServer(operationContext, rowBuffer, maxRows);

            // If server returns zero rows it may return m_hasMoreRows = true which is incorrect.
            // This is a workaround to account for this by overriding it with the correct false value.
            if (correctHasMoreRowsResult())
            {
                operationContext.m_serverHasMoreRows = rowBuffer.getBuffer().m_hiveServer2Buffer.isHasMoreRows();
            }
            else
            {
                operationContext.m_serverHasMoreRows = rowBuffer.m_bufferHasMoreRows;
            }

            // Registers any new links so the next getNextDownloadedFile call can find a ready
            // file.
            m_resultFileDownloadManager.addFileLinks(
                    sparkCtx, rowBuffer.getBuffer().m_hiveServer2Buffer.getResults().getResultLinks());

            // Wait before retry
            if (sparkCtx.m_downloadNeedRetry &&
                operationContext.m_settings.m_downloadableResultSettings.m_downloadRetryWaitTime > 0)
            {
                try
                {
                    // The wait applies only when a retry is pending and the configured time is
                    // positive; for example, a setting of 0 makes the next attempt immediate.
                    Thread.sleep(operationContext.m_settings.m_downloadableResultSettings.m_downloadRetryWaitTime);
                }
                catch (InterruptedException e)
                {
                    // The interruption is only logged; the loop goes on to the next download
                    // attempt.
                    LogUtilities.logWarning("Got an exception while waiting for retry: " + e.getMessage(), m_logger);
                }
            }
        }

        // Reached when the manager has put a file's rows into the buffer: more rows are reported
        // only if it holds rows, e.g. 0 rows gives false.
        rowBuffer.m_bufferHasMoreRows = 0 < rowBuffer.getNumRows();
    }

    @Override
    protected ErrorException handleTTransportException(TTransportException exception, String xOpId)
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Unregisters before the inherited handler builds the error, so a failed transport leaves
        // no registration with the manager.
        unregisterClient();
        return super.handleTTransportException(exception, xOpId);
    }

    @Override
    protected HiveExecutionContext createExecutionContext()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Gives every operation the download fields fetchNRows casts to; its constructor may also
        // set the proxy port to -1.
        return new DownloadableExecutionContext(m_settings);
    }

    private void unregisterClient()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if(DSIDriverSingleton.getInstance() instanceof SparkJDBC42Driver)
        {
            SparkJDBC42Driver driver = (SparkJDBC42Driver)DSIDriverSingleton.getInstance();
            // Skips the lookup when no manager exists yet, so unregistering never depends on
            // creating one.
            if(ResultFileDownloadManager.isResultDownloadManagerCreated())
            {
                ResultFileDownloadManager manager = driver.getResultFileDownloadManager(this);
                manager.unregisterClient(this);
            }
        }
    }

    @Override
    protected HS2ClientWrapper fetchOauthClientWrapper(TProtocol protocol, ILogger logger) throws ErrorException{

        return new SparkHS2OAuthClientWrapper(
                protocol, logger, m_settings, this.m_telemetryManager);
    }

    @Override
    public void handleUCVolumeIngestionFlow(HiveOperationContext operationContext) throws ErrorException
    {
        // Acts only for staging operations under native query mode; all other operations return
        // without work.
        if(m_settings.m_useNativeQuery && operationContext.m_isStagingOperation)
        {
            List<String> ucVolIngestionDetails;
            TRowSet rowSet = null;
            // Direct results carried in the execute response are used first; otherwise one
            // explicit fetch is made with the configured row and Arrow byte limits.
            if(operationContext.m_executeResponse.isSetDirectResults() &&
                    operationContext.m_executeResponse.getDirectResults().isSetResultSet()) {
                rowSet = operationContext.m_executeResponse.getDirectResults().getResultSet().getResults();
            } else {
                TFetchResultsReq request = operationContext.m_fetchResultsReq;
                request.setMaxRows(m_settings.m_rowsFetchedPerBlock);
                request.setMaxBytes(m_settings.m_arrowMaxBytesPerFetch);
                try
                {
                    TFetchResultsResp response = m_client.FetchResults(request);
                    rowSet = response.getResults();
                }
                catch (TException genericException)
                {
                    // The Thrift failure is kept as the cause of the driver error.
                    ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), genericException.getMessage());
                    errorException.initCause(genericException);
                    throw errorException;
                }
            }

            // Staging details are read only from Arrow data, so a row set without Arrow batches is
            // rejected.
            if (rowSet == null ||  rowSet.getArrowBatches() == null || rowSet.getArrowBatches().size() == 0) {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.GENERAL_ERROR_UC_INGESTION.name(),
                        " Direct Result returned No Arrow rows. Make sure EnableArrow is set to 1. ");
            }

            // Only the first Arrow batch is deserialized; any further batches are ignored.
            TSparkArrowBatch tSparkArrowBatch = rowSet.getArrowBatches().get(0);
            ArrowBuffer arrowbatch = new ArrowBuffer(m_logger, operationContext.m_rsMdColumns, operationContext.m_isLz4Compressed, m_settings);
            arrowbatch.deserializeBatch(tSparkArrowBatch);
            ucVolIngestionDetails = arrowbatch.getUCVolIngestionOpDetails();

            UCVolumeIngestionManager ucVolumeIngestionManager = new UCVolumeIngestionManager(m_logger, m_settings);
            String operationName = ucVolIngestionDetails.get(STAGING_OPERATION_INDEX);
            // With no allowed local paths, only REMOVE proceeds; any other operation fails before
            // the detail count is checked.
            if((null == m_settings.m_stagingAllowedLocalPaths || m_settings.m_stagingAllowedLocalPaths.size() == 0)
                    && !operationName.equalsIgnoreCase(STAGING_OPERATION_REMOVE)) {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.INVALID_STAGING_ALLOWED_LOCAL_PATHS_UC_INGESTION.name());
            }else{
                // Lists with fewer than three entries are rejected before any request is sent.
                if(ucVolIngestionDetails.size() < 3)
                {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.GENERAL_ERROR_UC_INGESTION.name(),
                            "Staging operation details are not sufficient to send the HTTP request .");
                }
                ucVolumeIngestionManager.performOperations(ucVolIngestionDetails);
                // Telemetry keeps entry 0 as the operation type and entry 3 as the volume path; a
                // list of exactly three entries gives a null path.
                operationContext.m_telemetryContext.m_volume_operation_type = ucVolIngestionDetails.size() > 0 ? ucVolIngestionDetails.get(STAGING_OPERATION_INDEX) : null;
                operationContext.m_telemetryContext.m_volume_path = ucVolIngestionDetails.size() > 3 ? ucVolIngestionDetails.get(3) : null;
            }
        }
    }
}
