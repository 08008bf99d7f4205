package com.nortevik.client.hivecommon;

import com.nortevik.client.jdbc.common.CommonTestProperty;
import com.nortevik.client.jdbc.common.ProxySettings;

import java.util.List;

/** The settings of one connection, as plain fields with working defaults. */
public class HiveJDBCSettings
{
    /**
     * With these defaults a connection goes to localhost:443.
     */
    public String m_host = "localhost";

    public int m_port = 443;

    /** HTTP path of the Thrift endpoint on the workspace. */
    public String m_httpPath = "/";

    /**
     * With this default, HS2Client makes its client through fetchOauthClientWrapper.
     */
    public AuthMech m_authMech = AuthMech.OAUTH_2;

    public String m_user;

    public String m_password;

    /**
     * Each settings object makes its own nested settings, so changing one connection's nested
     * settings leaves another's alone.
     */
    public OAuthSettings m_oAuthSettings = new OAuthSettings();

    public SSLSettings m_serverSSLSettings = new SSLSettings();

    public ProxySettings m_proxySettings = new ProxySettings();

    public ThriftHTTPSettings m_thriftHTTPSettings = new ThriftHTTPSettings();

    public DownloadableResultSettings m_downloadableResultSettings = new DownloadableResultSettings();

    /** Timeout of the Thrift HTTP requests in seconds; 0 waits for ever. */
    public int m_socketTimeout = 0;

    /** Rows asked for in one fetch. */
    public int m_rowsFetchedPerBlock = 2000;

    /** Bytes asked for at most in one Arrow fetch. */
    public long m_arrowMaxBytesPerFetch = 400 * 1024 * 1024;

    /** Whether the server may answer with result links for the driver to download. */
    public boolean m_useCloudFetch = true;

    /** Whether the server may send LZ4 compressed result files. */
    public boolean m_enableLz4Compression = true;

    /** Whether statements are passed to the server as written, which volume staging needs. */
    public boolean m_useNativeQuery = true;

    /** Local folders that volume staging may read from or write to. */
    public List<String> m_stagingAllowedLocalPaths;

    /**
     * Telemetry is off by default; the example turns it on.
     */
    public boolean m_enableTelemetry = false;

    /** The application's name, as telemetry reports it. */
    public String m_clientAppName;

    public boolean m_enableCloudFetchUrlLogging = false;

    public boolean m_enableCloudFetchErrorTesting = false;

    public boolean m_enableAdditionalHttpHeadersForCloudFetch = true;

    /** Download speed in MB/s below which a warning is logged. */
    public double m_minDownloadSpeed = 0.1;

    public CommonTestProperty m_commonTestProperty = CommonTestProperty.None;
}
