/*
 * Carries out one volume staging step described by a row of text. It checks the local path against
 * the allowed list, then builds an HTTP request to the presigned URL. The request goes through a
 * client with the connection's SSL settings, plus the proxy unless the URL's host is bypassed. PUT
 * uploads the local file, GET writes the response body over the local file, and REMOVE deletes
 * remotely. A non-2xx status or an I/O failure becomes a staging error.
 */
package com.nortevik.client.spark.jdbc;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc.rpc.HttpClientFactory;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.CloseableHttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.RequestBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.entity.FileEntity;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** Runs volume staging: moves a file between the local disk and a presigned URL. */
public class UCVolumeIngestionManager
{
    private final ILogger m_logger;

    private final HiveJDBCSettings m_settings;

    public UCVolumeIngestionManager(ILogger logger, HiveJDBCSettings settings)
    {
        m_logger = logger;
        m_settings = settings;
    }

    /** Runs the staging row's operation: [0] PUT, GET or REMOVE, [1] presigned URL, [2] local file. */
    public void performOperations(List<String> details) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, details.get(0));
        // Upper-casing makes the operation word case-insensitive. A word other than the three is
        // sent, upper-cased, as the HTTP method name.
        String operation = details.get(0).toUpperCase();
        boolean remove = "REMOVE".equals(operation);
        // REMOVE needs no local file, so index 2 is not read and the path check is skipped. Any
        // other operation must name a file under an allowed path before a request is built.
        Path local = remove ? null : allowedLocalFile(details.get(2));
        // REMOVE maps to DELETE. For example, the row put, url, /data/a.csv becomes a PUT to url
        // whose body is /data/a.csv.
        RequestBuilder http = RequestBuilder.create(remove ? "DELETE" : operation).setUri(details.get(1));
        if ("PUT".equals(operation))
        {
            http.setEntity(new FileEntity(local.toFile()));
        }
        HttpUriRequest request = http.build();

        // As for cloud fetch; the SSL factory skips host name checks when allowed.
        ProxySettings proxy = m_settings.m_proxySettings;
        // The proxy is used only when it is enabled and the presigned URL's host is not on the
        // bypass list.
        boolean useProxy = proxy.m_useProxy && !CommonUtils.isHostInProxyBypassList(proxy, request);
        // The SSL factory gets the presigned URL's host, since that is where the connection goes.
        HttpClientBuilder builder = HttpClientBuilder.create().setSSLSocketFactory(
            CommonUtils.getSSLConnectionSocketFactory(request.getURI().getHost(), m_settings.m_serverSSLSettings));
        if (useProxy)
        {
            HttpClientFactory.setProxySettings(builder, proxy, m_logger);
        }
        // Both the client and the response are closed on exit. A Kerberos proxy needs its own
        // request context; in every other case the context passed is null.
        try (CloseableHttpClient client = builder.build();
            CloseableHttpResponse response = client.execute(request,
                useProxy && ProxySettings.ProxyAuthentication.KERBEROS == proxy.m_proxyAuth
                    ? HttpClientFactory.getProxyContext(proxy, m_logger) : null))
        {
            int status = response.getStatusLine().getStatusCode();
            // Any status from 200 to 299 counts as success, such as 204 for a delete. A 403 or 404
            // becomes an error naming the operation and the status.
            if (2 != status / 100)
            {
                throw error(operation + ": HTTP " + status);
            }
            if ("GET".equals(operation))
            {
                // Streams the body straight to the local path, replacing any existing file. The
                // parent directory must already exist, or this fails with an IOException.
                Files.copy(response.getEntity().getContent(), local, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException e)
        {
            ErrorException error = error(operation + ": " + e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    /** The local file, normalized and absolute, if under an allowed local path. */
    private Path allowedLocalFile(String file) throws ErrorException
    {
        // Made absolute and normalized first so that ".." segments cannot step outside:
        // /allowed/../etc/x becomes /etc/x and fails the check below.
        Path local = Paths.get(file).toAbsolutePath().normalize();
        for (String allowed : m_settings.m_stagingAllowedLocalPaths)
        {
            // Path.startsWith compares whole name elements, so /data/stage2 does not count as
            // under /data/stage.
            if (local.startsWith(Paths.get(allowed).toAbsolutePath().normalize()))
            {
                return local;
            }
        }
        // An empty allowed list rejects every file.
        throw error(file + " is not under an allowed local path");
    }

    private static ErrorException error(String message)
    {
        return HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.GENERAL_ERROR_UC_INGESTION.name(), message);
    }
}
