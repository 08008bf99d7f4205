package com.nortevik.client.spark.jdbc;

import com.nortevik.client.hivecommon.DownloadableResultSettings;
import com.nortevik.client.hivecommon.HttpErrorEmulationSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc.rpc.HttpClientFactory;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowResultLink;
import com.nortevik.client.jdbc42.internal.apache.http.HttpStatus;
import com.nortevik.client.jdbc42.internal.apache.http.client.config.RequestConfig;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.CloseableHttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpGet;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.NoopHostnameVerifier;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.HttpContext;
import com.nortevik.client.jdbc42.internal.apache.http.util.EntityUtils;
import com.nortevik.client.jdbc42.internal.jpountz.lz4.LZ4FrameInputStream;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// The data downloading handler that does the real work to download the data
public class ResultFileDownloadHandler implements Runnable{
  /**
   * Set by the scheduling side; run() never reads or changes it, so it only records whether this
   * handler was handed to an executor.
   */
  public boolean m_isDownloadScheduled = false;

  // The semaphore that is released after the result file downloading is finished
  public Semaphore m_downloadCompletionSemaphore;

  DownloadableExecutionContext m_executionContext;

  public TSparkArrowResultLink m_resultLink;

  public int m_downloadTimeout;

  public ErrorException m_errorException;

  public boolean m_isLinkExpired;

  public boolean m_isDownloadTimedout;

  // The http response code associated with this particular download
  public int m_httpCode;

  // A holder to store the downloaded result file bytes
  public byte[] m_resultFile;

  // The flag indicates if the result file is downloaded successfully
  public AtomicBoolean m_isFileDownloadedSuccessfully;

  // The flag indicates if the data downloading is finished since the data downloading happens in
  // multi-threads situation
  public AtomicBoolean m_isDownloadFinished;

  int m_resultFileLinkExpiryBuffer;

  boolean m_checkResultFileLinkExpiry = true;

  private static final int NOTHING_TO_READ_FROM_STREAM = -1;

  private static final String REDACTED_STRING = "***";

  private static final double NANOSECONDS_TO_SECONDS = 1000.0 * 1000.0 * 1000.0;

  private static final double BYTES_PER_KILOBYTE = 1024.0;

  HttpUriRequest m_httpRequest;

  public ResultFileDownloadHandler(
      DownloadableExecutionContext executionContext, TSparkArrowResultLink resultLink) {
    LogUtilities.logFunctionEntrance(executionContext.getLogger());
    m_executionContext = executionContext;
    m_resultLink = resultLink;
    // Starts with zero permits, so a waiter blocks until run() releases one in its finally block;
    // each run releases exactly one permit whatever the outcome.
    m_downloadCompletionSemaphore = new Semaphore(0);
    m_isFileDownloadedSuccessfully = new AtomicBoolean(false);
    m_isDownloadFinished = new AtomicBoolean(false);
  }

  /**
   * Wait for the file downloading to finish and return true if downloaded file is a success
   *
   * @return true if downloaded file is a success
   */
  public boolean isFileDownloadSuccessfully() {
    LogUtilities.logFunctionEntrance(m_executionContext.getLogger());
    try {
      waitForDownloadComplete();
    } catch (ErrorException exception) {
      LogUtilities.logWarning(
          "Got an ErrorException when waiting for download to complete: " + exception.getMessage(),
          m_executionContext.getLogger());
      return false;
    } catch (InterruptedException exception) {
      LogUtilities.logWarning(
          "Got an InterruptedException when waiting for download to complete: "
              + exception.getMessage(),
          m_executionContext.getLogger());
      return false;
    }
    return m_isFileDownloadedSuccessfully.get();
  }

  /**
   * This method gets the URL for the result file to include in the log. We log this URL only if
   * it is enabled by the connection url parameter.
   */
  private String getFileLinkUrlForLogging() {
    LogUtilities.logFunctionEntrance(m_executionContext.getLogger());
    if (m_executionContext.m_settings.m_enableCloudFetchUrlLogging) {
      return m_resultLink.getFileLink();
    } else {
      return REDACTED_STRING;
    }
  }

  /**
   * Wait for the file downloading to finish. The current thread will be blocked until the file
   * downloading completes (succeeds or fails).
   *
   * @throws InterruptedException if the current thread is interrupted while waiting
   * @throws ErrorException if other errors occur
   */
  private synchronized void waitForDownloadComplete()
      throws InterruptedException, ErrorException {
    LogUtilities.logFunctionEntrance(m_executionContext.getLogger());
    if (m_executionContext.m_settings.m_enableCloudFetchErrorTesting) {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(getFileLinkUrlForLogging());
    }
    // Once the finished flag is set the permit is not consumed, so a later call returns at once;
    // a new run drops that permit.
    if (!m_isDownloadFinished.get()) {
      DownloadableResultSettings downloadableResultSettings =
          m_executionContext.m_settings.m_downloadableResultSettings;
      // Timeout is in seconds; for example a setting of 30 waits up to 30 seconds and then marks
      // the download as timed out and throws, while the download thread keeps running.
      if (downloadableResultSettings.m_downloadTimeout > 0) {
        if (!m_downloadCompletionSemaphore.tryAcquire(
            downloadableResultSettings.m_downloadTimeout, TimeUnit.SECONDS)) {
          m_isDownloadTimedout = true;
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.FILE_DOWNLOAD_TIEMOUT.name(),
              new String[] {
                getFileLinkUrlForLogging(),
                String.valueOf(downloadableResultSettings.m_downloadTimeout),
                "ResultFileDownloadTimeout"
              });
        }
        return;
      }
      // The timeout is less than or equals to 0 meaning it will block the current thread and wait
      // forever. This will cause each query's execution to wait indefinitely whenever a download
      // hangs, which is not ideal.
      LogUtilities.logInfo(
          "Wait the result file to be downloaded without a timeout. "
              + "Notice: it may wait forever if the download thread hangs. To avoid the risk of hanging, "
              + "you can set ResultFileDownloadTimeout"
              + "to a value greater than zero.",
          m_executionContext.getLogger());
      // No permit is taken in the timed branch above when it returns; this untimed acquire is
      // reached only when the timeout is zero or negative.
      m_downloadCompletionSemaphore.acquire();
    }
  }

  // Downloads the result file of the link into memory and signals completion
  @Override
  public void run() {
    LogUtilities.logFunctionEntrance(m_executionContext.getLogger());

    // Status flags are reset at the start so a handler run again reports only the latest attempt
    // and its waiters wait for it.
    m_downloadCompletionSemaphore.drainPermits();
    m_isDownloadFinished.set(false);
    m_isFileDownloadedSuccessfully.set(false);
    m_isLinkExpired = false;
    m_isDownloadTimedout = false;

    if(m_checkResultFileLinkExpiry) {
      // Should not attempt to download if the link has expired
      long linkExpiryTimeMilli = m_resultLink.getExpiryTime();
      long currentTimeMilli = System.currentTimeMillis();

      // The buffer setting is in seconds, so a link needs that many seconds of validity left.
      // An expired link returns before the finally block, so it releases the waiter itself.
      if (linkExpiryTimeMilli < currentTimeMilli
              || (linkExpiryTimeMilli - currentTimeMilli) < (m_executionContext.m_settings.m_downloadableResultSettings.m_resultFileLinkExpiryBuffer * 1000L)) {
        m_isLinkExpired = true;
        m_isDownloadFinished.set(true);
        m_downloadCompletionSemaphore.release();
        return;
      }
    }

    // The setting is in seconds and HttpClient expects milliseconds; a value of 0 means no timeout
    // for connecting, pooling and reading.
    int timeout = m_executionContext.m_settings.m_downloadableResultSettings.m_downloadTimeout * 1000;
    RequestConfig.Builder requestBuilder =
        RequestConfig.custom()
            .setConnectTimeout(timeout)
            .setConnectionRequestTimeout(timeout)
            .setSocketTimeout(timeout);

    CloseableHttpClient httpClient = null;

    try {
      // Create HTTP GET request base on the link
      m_httpRequest = new HttpGet(m_resultLink.getFileLink());

      // The SSL factory is built for the host of the result link, not the server host, because the
      // file is fetched from the link's own location.
      SSLConnectionSocketFactory sslConnectionFactory =
              CommonUtils.getSSLConnectionSocketFactory(
                      m_httpRequest.getURI().getHost(), m_executionContext.m_settings.m_serverSSLSettings);
      HttpClientBuilder httpClientBuilder =
              HttpClientBuilder.create().setSSLSocketFactory(sslConnectionFactory);

      // Take care of the hostnameverifier
      if (m_executionContext.m_settings.m_serverSSLSettings.m_certNamesMismatch
              || m_executionContext.m_settings.m_serverSSLSettings.m_allowSelfSigned) {
        // Hostname checks are turned off when either certificate-name mismatch or self-signed
        // certificates are allowed.
        httpClientBuilder.setSSLHostnameVerifier(new NoopHostnameVerifier());
      }

      // Set proxy if necessary
      if (m_executionContext.m_settings.m_proxySettings.m_useProxy
          && !m_executionContext.m_settings.m_proxySettings.m_disableProxyForCloudFetch
          && !CommonUtils.isHostInProxyBypassList(
              m_executionContext.m_settings.m_proxySettings, m_httpRequest)) {
        HttpClientFactory.setProxySettings(
            httpClientBuilder,
            m_executionContext.m_settings.m_proxySettings,
            m_executionContext.getLogger());
      }

      // Make sure the download monitor is initialized
      ResultFileDownloadMonitor.getResultFileDownloadMonitor();

      // Set timeout
      httpClientBuilder.setDefaultRequestConfig(requestBuilder.build());
      httpClient = httpClientBuilder.build();

      // Add headers for Http request if enabled and headers exists
      if (m_executionContext.m_settings.m_enableAdditionalHttpHeadersForCloudFetch) {
          if (m_resultLink.getHttpHeadersSize() > 0) {
              LogUtilities.logDebug("The size of additional Http headers for cloud fetch is " + m_resultLink.getHttpHeadersSize(),
                      m_executionContext.getLogger());
              Iterator<Map.Entry<String, String>> headerIter = m_resultLink.getHttpHeaders().entrySet().iterator();
              while (headerIter.hasNext()) {
                  Map.Entry<String, String> headerEntry = headerIter.next();
                  m_httpRequest.addHeader(headerEntry.getKey(), headerEntry.getValue());
              }
          } else {
              LogUtilities.logDebug("Additional Http headers for cloud fetch not found.", m_executionContext.getLogger());
          }
      }

      // The request is registered with the monitor before it is executed and removed in the
      // finally block, even when execution fails.
      ResultFileDownloadMonitor.getResultFileDownloadMonitor().addDownloadTask(m_httpRequest);

      // Execute download request
      long startNanoTime = System.nanoTime();
      CloseableHttpResponse response = null;
      // A Kerberos proxy needs its own HTTP context for authentication; every other case uses the
      // default context.
      if (m_executionContext.m_settings.m_proxySettings != null
          && m_executionContext.m_settings.m_proxySettings.m_useProxy
          && m_executionContext.m_settings.m_proxySettings.m_proxyAuth
              == ProxySettings.ProxyAuthentication.KERBEROS) {
        HttpContext authContext =
            HttpClientFactory.getProxyContext(
                m_executionContext.m_settings.m_proxySettings, m_executionContext.getLogger());
        response = httpClient.execute(m_httpRequest, authContext);
      } else {   // No Kerberos.
        response = httpClient.execute(m_httpRequest);
      }
      double downloadTimeInSeconds = (System.nanoTime() - startNanoTime) / NANOSECONDS_TO_SECONDS;
      // Speed is in MB/s: for example 10485760 bytes in 2 seconds gives 10 / 2 = 5.00. An unknown
      // content length of -1 gives a negative speed and so a warning.
      if (downloadTimeInSeconds != 0) {
        double speed =
            response.getEntity().getContentLength()
                / BYTES_PER_KILOBYTE
                / BYTES_PER_KILOBYTE
                / downloadTimeInSeconds;
        if (speed > m_executionContext.m_settings.m_minDownloadSpeed) {
          LogUtilities.logInfo(
              "CloudFetch download speed:"
                  + String.format("%.2f", speed)
                  + " MB/s.",
              m_executionContext.getLogger());
        } else {
          LogUtilities.logWarning(
              "CloudFetch Download speed:"
                  + String.format("%.2f", speed)
                  + " MB/s below threshold speed of "
                  + m_executionContext.m_settings.m_minDownloadSpeed
                  + " MB/s.",
              m_executionContext.getLogger());
        }
      }

      m_httpCode = response.getStatusLine().getStatusCode();

      // When an emulation entry named "Download" exists, its call counter goes up on every
      // download and may replace the real status code; the response body is still the real one.
      HttpErrorEmulationSettings emuSettings =
          m_executionContext.m_settings.m_thriftHTTPSettings.m_httpErrorEmulationSettingsMap.get(
              "Download");
      if (null != emuSettings) {
        synchronized (emuSettings) {
          emuSettings.m_apiIndex++;

          if (emuSettings.shouldEmulateError()) {
            m_httpCode =
                emuSettings.populateEmulatedHttpResponse().getStatusLine().getStatusCode();
            LogUtilities.logDebug(
                "Emulate Http error code " + m_httpCode + " for downloaidng reasult.",
                m_executionContext.getLogger());
          }
        }
      }

      if (HttpStatus.SC_OK != m_httpCode) {
        LogUtilities.logWarning(
            "Got Http status code: "
                + m_httpCode
                + " when downloading "
                + getFileLinkUrlForLogging(),
            m_executionContext.getLogger());
        m_isFileDownloadedSuccessfully.set(false);
      } else {
        // If the file is compressed, the response is decompressed into the result file buffer
        if (m_executionContext.m_isLz4Compressed) {
          byte[] data = EntityUtils.toByteArray(response.getEntity());
          // The uncompressed size comes from the link's byte count, cast to int, so it must fit in
          // an int.
          m_resultFile = new byte[(int) m_resultLink.getBytesNum()];
          LZ4FrameInputStream decompressor =
              new LZ4FrameInputStream(new ByteArrayInputStream(data));

          int crtReadCount = 0;
          int readCount = 0;
          final int expectedInputBufLength = m_resultFile.length;

          // Reads until the buffer holds exactly the expected number of bytes or the stream ends;
          // read may return fewer bytes than requested.
          while (crtReadCount < expectedInputBufLength) {
            readCount =
                decompressor.read(
                    m_resultFile, crtReadCount, expectedInputBufLength - crtReadCount);

            // Nothing more to read from the input stream. Get out of the loop.
            if (NOTHING_TO_READ_FROM_STREAM == readCount) {
              break;
            }

            crtReadCount += readCount;

            if (crtReadCount >= expectedInputBufLength) {
              break;
            }
          }

          // For lz4 compressed file, we need to make sure that no bytes remain
          // in the input stream after reading the expected bytes.

          // read is -1 means stream reached end.
          // Otherwise a byte array of 1 element is used to test if we reached the actual end of
          // the stream, not caring about contents.

          if (NOTHING_TO_READ_FROM_STREAM == readCount) {
            if (crtReadCount != (int) m_resultLink.getBytesNum() ) {
              LogUtilities.logWarning("The total bytes num in the link should be "
                    + m_resultLink.getBytesNum()
                    + " bytes. The uncompressed stream only has "
                    + crtReadCount + "bytes"
                    + "The downloaded results from " + getFileLinkUrlForLogging()
                    + " will be discarded.", m_executionContext.getLogger());
              m_isFileDownloadedSuccessfully.set(false);
            } else {
                m_isFileDownloadedSuccessfully.set(true);
            }
          } else {

            // After a full buffer, any further decompressed byte means the stream is larger than
            // the link states and the result is rejected.
            int uncompressedDataNotReadLength = decompressor.read(new byte[1],
                0, 1);

            if( NOTHING_TO_READ_FROM_STREAM != uncompressedDataNotReadLength ) {
                LogUtilities.logWarning("The total bytes num in the link should be "
                    + m_resultLink.getBytesNum()
                    + " bytes. The uncompressed bytes is more than that. "
                    + "The downloaded results from " + getFileLinkUrlForLogging()
                    + " will be discarded.", m_executionContext.getLogger());
               m_isFileDownloadedSuccessfully.set(false);
            } else {
               m_isFileDownloadedSuccessfully.set(true);
            }
          }

          // The decompressor is closed only on this path; an exception thrown while reading skips
          // the close.
          decompressor.close();
        } else { 
          m_resultFile = EntityUtils.toByteArray(response.getEntity());
          // If the downloaded file is expected to not be compressed, we can check the length of
          // the downloaded file against what is expected from the link's byteNum metrics.
          if (m_resultFile.length != m_resultLink.getBytesNum()) {
            LogUtilities.logWarning("the total bytes num in the should be "
                + m_resultLink.getBytesNum()
                + " bytes. The total bytes downloaded is" + m_resultFile.length + "bytes"
                + "The downloaded results from " + getFileLinkUrlForLogging()
                + " will be discarded.", m_executionContext.getLogger());
            m_isFileDownloadedSuccessfully.set(false);
          } else {
          
            m_isFileDownloadedSuccessfully.set(true);
          }
        }

        // Drains whatever remains of the entity so the connection resources can be freed before
        // the client is closed.
        EntityUtils.consume(response.getEntity());
      }
    } catch (IOException e) {
      String exception;
      // The cause's message is appended because IOException wrappers often carry the useful detail
      // in the cause.
      if (e.getCause() == null) {
        exception = e.getMessage();
      } else {
        exception = e.getMessage() + e.getCause().getMessage();
      }
      LogUtilities.logWarning("Encountered an IOException during downloading " + getFileLinkUrlForLogging() + ". The exception is " + exception,
              m_executionContext.getLogger());
      LogUtilities.logWarning(e, m_executionContext.getLogger());
      m_isFileDownloadedSuccessfully.set(false);
    } catch (Exception e) {
      LogUtilities.logWarning("Encountered an Exception during downloading " + getFileLinkUrlForLogging() + ". The exception is " + e.getMessage(),
              m_executionContext.getLogger());
      LogUtilities.logWarning(e, m_executionContext.getLogger());
      m_isFileDownloadedSuccessfully.set(false);
    } finally {
      // Close the client
      try {
        if (httpClient != null) {
          httpClient.close();
        }
        // This call sits in the same try as close(), so if close() throws, the request stays
        // registered with the monitor.
        ResultFileDownloadMonitor.getResultFileDownloadMonitor().removeDownloadTask(m_httpRequest);
      } catch (IOException e) {
        LogUtilities.logWarning("Encountered an IOException while closing the HTTP client. Exception detail: " + e.getMessage(),
                m_executionContext.getLogger());
      }
      // The finished flag is set before the release, so a waiter that wakes up sees it and does
      // not block again.
      m_isDownloadFinished.set(true);
      m_downloadCompletionSemaphore.release();
    }
  }
}
