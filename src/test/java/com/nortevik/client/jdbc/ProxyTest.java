/*
 * Runs real proxy daemons as child processes on loopback: tinyproxy for HTTP with basic auth and
 * dante for SOCKS. Full cloud-fetch queries go through them, and lines in the proxy's log show
 * which connections went through. start() writes a config with a free port and a log path into the
 * temp directory, launches the daemon and waits until its port accepts connections; stopProxy()
 * ends it after each test. query() takes the difference in tunnel count around one 500-row query,
 * so each assertion compares how many connections a setting sent through the proxy.
 */
package com.nortevik.client.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestSupport;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc.http.extention.SocksPlainConnectionSocketFactory;
import com.nortevik.client.jdbc.rpc.HttpClientFactory;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpGet;
import com.nortevik.client.jdbc42.internal.apache.http.client.protocol.HttpClientContext;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.nortevik.client.spark.jdbc.DownloadableFetchClient;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cloud-fetch queries through tinyproxy and dante, started here on loopback. */
class ProxyTest
{
    /** Result files of the query: 500 rows, 100 rows to a file. */
    private static final int FILES = 5;

    /**
     * This per-test directory holds the proxy's config, log and console output.
     */
    @TempDir
    Path m_dir;

    /**
     * Every test calls start(), so stopProxy() can rely on this being set.
     */
    private Process m_proxy;

    /** The log line of the proxy for each connection that it makes to the target. */
    private String m_tunnelLine;

    @AfterEach
    void stopProxy() throws InterruptedException
    {
        m_proxy.destroy();
        // Waiting for the process to exit keeps the old daemon from still holding its port or
        // writing its log when the next test starts.
        m_proxy.waitFor();
    }

    @Test
    void cloudFetchQueryThroughBasicAuthProxy() throws Exception
    {
        HiveJDBCSettings settings = tinyproxy();
        // a tunnel for each result file, besides the Thrift calls'
        assertTrue(query(settings) > FILES);
        // With a wrong password the proxy refuses the client, and the driver reports it as an
        // ErrorException.
        settings.m_proxySettings.m_proxyPwd = "wrong";
        assertThrows(ErrorException.class, () -> query(settings));
    }

    @Test
    void throughSocksProxy() throws Exception
    {
        // PORT and LOG are replaced by start(). The socks pass rule's log: connect produces the
        // tcp/connect lines that tunnels() counts, and the command ends with -f so the config path
        // appended by start() follows it.
        HiveJDBCSettings settings = start(ProxySettings.ProxyType.DS_PT_SOCKS, "tcp/connect",
            "logoutput: LOG\ninternal: 127.0.0.1 port = PORT\nexternal: 127.0.0.1\nclientmethod: none\n"
                + "socksmethod: none\nclient pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\n"
                + "socks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 log: connect }\n", "danted", "-N", "1", "-f");
        // the Thrift calls' connection; downloads take only HTTP proxies
        assertEquals(1, query(settings));
        // Host-name checking is tested first through the SOCKS proxy, then with no proxy at all.
        checksHostNames(settings.m_proxySettings);
        checksHostNames(null);
    }

    /** An HTTPS client of the factory that verifies host names: the certificate names localhost, not 127.0.0.2. */
    private static void checksHostNames(ProxySettings proxy) throws Exception
    {
        // The same context, carrying the proxy settings under the factory's PROXY_SETTINGS key, is
        // passed to both requests, so both take the same route.
        HttpClientContext context = HttpClientContext.create();
        context.setAttribute(SocksPlainConnectionSocketFactory.PROXY_SETTINGS, proxy);
        // The SSL context comes from TestSupport.settings(), which allows the workspace's
        // self-signed certificate.
        try (CloseableHttpClient client = HttpClientFactory.createHttpClientBuilder(null,
            CommonUtils.getSSLContext(TestSupport.settings().m_serverSSLSettings), null, true, proxy, 10000, null).build())
        {
            // The call to localhost must succeed, which shows the certificate itself is trusted; a
            // different name for the same port must then fail with SSLPeerUnverifiedException.
            client.execute(new HttpGet("https://localhost:" + TestSupport.PORT + "/"), context).close();
            assertThrows(SSLPeerUnverifiedException.class,
                () -> client.execute(new HttpGet("https://127.0.0.2:" + TestSupport.PORT + "/"), context));
        }
    }

    @Test
    void hostInIgnoreListBypassesProxy() throws Exception
    {
        HiveJDBCSettings settings = tinyproxy();
        // The list is comma-separated with spaces and contains a wildcard entry. LocalHost,
        // written in another case, must still match the workspace host localhost, so no connection
        // is tunnelled.
        settings.m_proxySettings.m_proxyIgnoreList = "*.example.com, LocalHost";
        assertEquals(0, query(settings));
    }

    @Test
    void disabledProxyForCloudFetchDownloadsDirectly() throws Exception
    {
        HiveJDBCSettings settings = tinyproxy();
        int tunnels = query(settings);
        // Only result-file downloads now skip the proxy, so exactly one tunnel per file drops out
        // of the count: if the first run logged 7 tunnels, the second must log 2.
        settings.m_proxySettings.m_disableProxyForCloudFetch = true;
        assertEquals(tunnels - FILES, query(settings));
    }

    private HiveJDBCSettings tinyproxy() throws Exception
    {
        // Connect-level logging gives the Established connection line that is counted per tunnel.
        // ConnectPort allows CONNECT only to the workspace port, and -d keeps tinyproxy in the
        // foreground so that destroy() reaches the process itself.
        HiveJDBCSettings settings = start(ProxySettings.ProxyType.DS_PT_HTTP, "Established connection",
            "Port PORT\nListen 127.0.0.1\nLogFile \"LOG\"\nLogLevel Connect\nAllow 127.0.0.1\nConnectPort "
                + TestSupport.PORT + "\nBasicAuth user secret\n", "tinyproxy", "-d", "-c");
        ProxySettings proxy = settings.m_proxySettings;
        // These credentials match the BasicAuth line; tests change m_proxyPwd to make
        // authentication fail.
        proxy.m_proxyAuth = ProxySettings.ProxyAuthentication.BASIC;
        proxy.m_proxyUid = "user";
        proxy.m_proxyPwd = "secret";
        return settings;
    }

    /** Starts the proxy on a free port with the config (its PORT and LOG filled in); settings that use it. */
    private HiveJDBCSettings start(ProxySettings.ProxyType type, String tunnelLine, String config, String... command)
        throws Exception
    {
        int port;
        // The socket is closed right after reading the port, so the proxy can bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // replace is case-sensitive, so config words such as LogFile, ConnectPort and logoutput
        // are left untouched.
        String conf = config.replace("PORT", "" + port).replace("LOG", m_dir.resolve("log").toString());
        // The config path is appended as the last argument, after the config flag that each
        // command ends with (-c or -f).
        String[] args = Arrays.copyOf(command, command.length + 1);
        args[command.length] = Files.writeString(m_dir.resolve("conf"), conf).toString();
        // Console output goes to a file, so an unread pipe cannot fill up and block the daemon.
        m_proxy = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(m_dir.resolve("out").toFile()).start();
        m_tunnelLine = tunnelLine;
        // The port is polled every 100 ms; after 51 failed attempts, about 5 s of sleeping, the
        // last IOException is thrown.
        for (int tries = 0; ; tries++)
        {
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                break;
            }
            catch (IOException e)
            {
                if (tries == 50)
                {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        HiveJDBCSettings settings = TestSupport.settings();
        settings.m_rowsFetchedPerBlock = 100;
        ProxySettings proxy = settings.m_proxySettings;
        proxy.m_useProxy = true;
        proxy.m_proxyType = type;
        proxy.m_proxyHost = "127.0.0.1";
        proxy.m_proxyPort = port;
        return settings;
    }

    /** Runs a query whose 500 rows come as result files; returns the tunnels that the proxy logged meanwhile. */
    private int query(HiveJDBCSettings settings) throws Exception
    {
        // The count is taken before connecting because the log grows over the whole test and may
        // already hold lines from earlier queries.
        long before = tunnels();
        DownloadableFetchClient client = TestSupport.connect(settings);
        assertEquals(500, TestSupport.query(client, "SELECT X FROM SYSTEM_RANGE(1, 500)").size());
        client.disconnect();
        // The difference holds only the tunnels logged during this connection, query and
        // disconnect.
        return (int) (tunnels() - before);
    }

    private long tunnels() throws IOException
    {
        // The whole log is re-read on each call, and lines are matched by substring against the
        // marker set in start().
        return Files.readAllLines(m_dir.resolve("log")).stream().filter(line -> line.contains(m_tunnelLine)).count();
    }
}
