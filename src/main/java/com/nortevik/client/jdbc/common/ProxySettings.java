package com.nortevik.client.jdbc.common;

import com.nortevik.client.hivecommon.utils.kerberos.KerberosHttpInterceptor;
import com.nortevik.client.jdbc42.internal.apache.http.HttpHost;
import com.nortevik.client.jdbc42.internal.apache.http.client.CredentialsProvider;

/** Proxy settings of a connection, and the proxy objects that HttpClientFactory makes from them. */
public class ProxySettings
{
    public enum ProxyType
    {
        DS_PT_HTTP,
        DS_PT_SOCKS
    }

    public enum ProxyAuthentication
    {
        NONE,
        BASIC,
        KERBEROS
    }

    public boolean m_useProxy = false;

    public ProxyType m_proxyType = ProxyType.DS_PT_HTTP;

    public String m_proxyHost;

    /**
     * With m_proxyHost it forms the SOCKS proxy address; it must lie in 0 to 65535 or building the
     * address throws.
     */
    public int m_proxyPort;

    public ProxyAuthentication m_proxyAuth = ProxyAuthentication.NONE;

    public String m_proxyUid;

    public String m_proxyPwd;

    /**
     * Service part of the proxy principal, as in HTTP/host@realm.
     */
    public String m_proxyKrbServiceName = "HTTP";

    public String m_proxyKrbHostFQDN;

    public String m_proxyKrbRealm;

    public Boolean m_proxyKrbCanonicalizeHostName = Boolean.FALSE;

    public boolean m_disableProxyForCloudFetch = false;

    public boolean m_InvalidPortProxyCloudFetch = false;

    /** Hosts reached without the proxy, separated by commas; "*.example.com" matches its subdomains. */
    public String m_proxyIgnoreList = "";

    /** Whether the workspace host is in m_proxyIgnoreList. */
    public boolean m_isHostInProxyIgnoreList = false;

    public HttpHost m_proxy;

    public CredentialsProvider m_credsProvider;

    /**
     * When non-null, CommonUtils gives every request a fresh proxy auth cache.
     */
    public KerberosHttpInterceptor m_interceptor;
}
