/*
 * Builds Apache HttpClient builders for the driver's HTTP transport, choosing plain or TLS
 * sockets, direct or SOCKS connections, and optionally an HTTP proxy with Basic or Kerberos
 * authentication. The three public create methods are thin wrappers over createHttpClientBuilder.
 * It picks a connection socket factory, registers it by scheme through
 * createSocketFactoryRegistry, wraps it in a single-connection manager, applies one timeout, then
 * calls setProxySettings. setProxySettings writes the proxy host, credentials provider and
 * Kerberos interceptor back into the shared ProxySettings object. getProxyContext later reads that
 * object to build a request context, so setProxySettings must run first.
 * getSocketFromHTTPProxyTunnel separately opens a raw tunnel socket through an HTTP proxy.
 */
package com.nortevik.client.jdbc.rpc;

import com.nortevik.client.hivecommon.api.KerberosProxyAuthScheme;
import com.nortevik.client.hivecommon.utils.kerberos.KerberosHttpInterceptor;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc.http.extention.ExtendedPlainConnectionSocketFactory;
import com.nortevik.client.jdbc.http.extention.ExtentedSSLConnectionSocketFactory;
import com.nortevik.client.jdbc.http.extention.SocksPlainConnectionSocketFactory;
import com.nortevik.client.jdbc.http.extention.SocksSSLConnectionSocketFactory;
import com.nortevik.client.jdbc.kerberos.Kerberos;
import com.nortevik.client.jdbc42.internal.apache.http.HttpHost;
import com.nortevik.client.jdbc42.internal.apache.http.auth.AuthScope;
import com.nortevik.client.jdbc42.internal.apache.http.auth.UsernamePasswordCredentials;
import com.nortevik.client.jdbc42.internal.apache.http.client.CredentialsProvider;
import com.nortevik.client.jdbc42.internal.apache.http.client.config.RequestConfig;
import com.nortevik.client.jdbc42.internal.apache.http.client.protocol.HttpClientContext;
import com.nortevik.client.jdbc42.internal.apache.http.config.Registry;
import com.nortevik.client.jdbc42.internal.apache.http.config.RegistryBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.conn.DnsResolver;
import com.nortevik.client.jdbc42.internal.apache.http.conn.socket.ConnectionSocketFactory;
import com.nortevik.client.jdbc42.internal.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.NoopHostnameVerifier;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.BasicAuthCache;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.BasicCredentialsProvider;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClients;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.ProxyClient;
import com.nortevik.client.jdbc42.internal.apache.http.impl.conn.BasicHttpClientConnectionManager;
import com.nortevik.client.jdbc42.internal.apache.http.impl.conn.DefaultSchemePortResolver;
import com.nortevik.client.jdbc42.internal.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.HttpContext;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;

/**
 * HttpClientFactory is to do create different kinds of HttpClient for different kinds of usage:
 * http, https with proxy, http with proxy etc
 */
public class HttpClientFactory {

    /**
     * Message thrown by getProxyCredentialsProvider when the auth type is neither BASIC nor
     * KERBEROS.
     */
    private static final String PROXY_UNKNOWN_TYPE_ERR = "Unknown Authentication type for Proxy.";

    /**
     * Used as the user name, and in getProxyCredentialsProvider also as the password, whenever
     * proxy authentication is not BASIC.
     */
    public static final String EMPTY_CREDENTIAL_STRING = "";

    /**
     * HTTPS with no proxy: null proxy settings mean the registry holds only the https scheme and
     * setProxySettings does nothing.
     */
    public static HttpClientBuilder createHttpsClient(
            SocketFactory socketFactory,
            SSLContext sslContext,
            DnsResolver dnsResolver,
            boolean isHostnameVerification,
            int timeout,
            ILogger logger)
            throws  ErrorException {

        return createHttpClientBuilder(socketFactory, sslContext, dnsResolver, isHostnameVerification, null, timeout, logger);

    }

    /**
     * Plain HTTP with neither TLS nor proxy; hostname verification does not apply and is passed as
     * false.
     */
    public static HttpClientBuilder createHttpClient(
            SocketFactory socketFactory,
            DnsResolver dnsResolver,
            int timeout,
            ILogger logger) throws ErrorException {

        return createHttpClientBuilder(socketFactory, null, dnsResolver, false, null, timeout, logger);

    }

    /**
     * Plain HTTP that may use a proxy: a SOCKS proxy selects the SOCKS plain factory, and an HTTP
     * proxy is applied afterwards by setProxySettings.
     */
    public static HttpClientBuilder createHttpClient(
            SocketFactory socketFactory,
            DnsResolver dnsResolver,
            ProxySettings proxySettings,
            int timeout,
            ILogger logger) throws ErrorException {

        return createHttpClientBuilder(socketFactory, null, dnsResolver, false, proxySettings, timeout, logger);

    }


    /**
     * A null sslContext selects the plain HTTP branch and anything else the TLS branch; a null
     * socketFactory defaults to the platform factory or to the context's SSL factory.
     * ErrorException comes from setProxySettings, when an HTTP proxy's auth type is unknown or its
     * Kerberos interceptor cannot be built.
     */
    public static HttpClientBuilder createHttpClientBuilder(
            SocketFactory socketFactory,
            SSLContext sslContext,
            DnsResolver dnsResolver,
            boolean isHostnameVerification,
            ProxySettings proxySettings,
            int timeout,
            ILogger logger)
            throws ErrorException {

        LogUtilities.logFunctionEntrance(logger, socketFactory, sslContext, dnsResolver, isHostnameVerification, proxySettings);
        HttpClientBuilder httpClientBuilder = null;
        Registry<ConnectionSocketFactory> socketFactoryRegistry = null;
        ConnectionSocketFactory connectionFactory = null;

        if (null == sslContext) {

            if (null == socketFactory) {

                socketFactory = SocketFactory.getDefault();
            }

            // SOCKS applies only when a proxy is enabled, the host is not in the ignore list and
            // the type is SOCKS; in that case the supplied socketFactory is not used.
            if (null != proxySettings && proxySettings.m_useProxy && !proxySettings.m_isHostInProxyIgnoreList && proxySettings.m_proxyType.equals(ProxySettings.ProxyType.DS_PT_SOCKS)) {
                connectionFactory = new SocksPlainConnectionSocketFactory(logger);
            } else {
                connectionFactory = new ExtendedPlainConnectionSocketFactory(socketFactory, logger);
            }

            // Proxy settings are passed as null here, so the plain branch always registers only
            // the http scheme, even when a proxy is configured.
            socketFactoryRegistry = createSocketFactoryRegistry(connectionFactory, null, HTTP_SCHEME, logger);

            // BasicHttpClientConnectionManager holds a single connection; the given DnsResolver
            // decides how host names are looked up.
            BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry,
                    ManagedHttpClientConnectionFactory.INSTANCE,
                    DefaultSchemePortResolver.INSTANCE,
                    dnsResolver);

            // create an HttpClient with the given custom dependencies and configuration.
            httpClientBuilder = HttpClients.custom().setConnectionManager(connectionManager);

        } else {

            if (null == socketFactory) {

                // This socketFactory reaches only the non-SOCKS TLS factories below.
                socketFactory = sslContext.getSocketFactory();
            }

            if (null != proxySettings && proxySettings.m_useProxy && !proxySettings.m_isHostInProxyIgnoreList && proxySettings.m_proxyType.equals(ProxySettings.ProxyType.DS_PT_SOCKS)) {
                // Without hostname verification, NoopHostnameVerifier accepts any server name;
                // otherwise the factory's default verifier is used.
                if (!isHostnameVerification) {
                    connectionFactory = new SocksSSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE, logger);
                } else {
                    connectionFactory = new SocksSSLConnectionSocketFactory(sslContext, logger);
                }
            } else {
                if (!isHostnameVerification) {
                    connectionFactory = new ExtentedSSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE, socketFactory, logger);
                } else {
                    connectionFactory = new ExtentedSSLConnectionSocketFactory(sslContext, socketFactory, logger);
                }
            }

            // Unlike the plain branch, proxy settings are passed here, so an active proxy also
            // adds an http entry to the https registry.
            socketFactoryRegistry = createSocketFactoryRegistry(connectionFactory, proxySettings, HTTPS_SCHEME, logger);

            BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(
                    socketFactoryRegistry,
                    ManagedHttpClientConnectionFactory.INSTANCE,
                    DefaultSchemePortResolver.INSTANCE,
                    dnsResolver);

            // create an HttpClient with the given custom dependencies and configuration.
            httpClientBuilder = HttpClientBuilder.create().setConnectionManager(connectionManager)
                    .setSSLSocketFactory((SSLConnectionSocketFactory) connectionFactory);

        }

        // One value covers connecting, waiting for a connection from the manager, and socket
        // reads, in milliseconds: 30000 gives each of them 30 seconds.
        httpClientBuilder.setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout).build());

        // Runs last for both branches, and only changes the builder for an active HTTP-type proxy,
        // so SOCKS and direct setups are left as built above.
        setProxySettings(httpClientBuilder,
                proxySettings,
                logger);

        return httpClientBuilder;
    }

    /**
     * connect to proxy server, then get proxy tunnel to connect target host through proxy
     */
    public static Socket getSocketFromHTTPProxyTunnel(
            String hostName,
            int portNumber,
            ProxySettings proxySettings,
            ILogger logger) throws ErrorException {

        // Asks ProxyClient to open a tunnel to hostName:portNumber through the configured proxy
        // and returns the connected socket. Any failure, including missing proxy settings, is
        // rethrown as CONN_PROXY_TUNNEL_ERR.
        LogUtilities.logFunctionEntrance(logger, hostName, portNumber, proxySettings);
        Socket tunnelSocket = null;
        UsernamePasswordCredentials credentials = null;
        try {

            HttpHost targetHost = new HttpHost(hostName, portNumber);
            HttpHost proxyHost = new HttpHost(proxySettings.m_proxyHost, proxySettings.m_proxyPort);

            ProxyClient proxyClient = new ProxyClient();

            // Any auth type other than BASIC, NONE included, falls through to the empty user name
            // with a null password.
            if (ProxySettings.ProxyAuthentication.BASIC == proxySettings.m_proxyAuth) {
                //Basic Credentials
                credentials = new UsernamePasswordCredentials(proxySettings.m_proxyUid, proxySettings.m_proxyPwd);
            } else {
                //Kerberos
                credentials = new UsernamePasswordCredentials(EMPTY_CREDENTIAL_STRING, null);
            }

            //create a proxy tunnel client
            tunnelSocket = proxyClient.tunnel(proxyHost, targetHost, credentials);

        } catch (Exception e) {

            ErrorException exception = DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.CONN_PROXY_TUNNEL_ERR, e.getMessage());
            // Attaching the cause keeps the original exception and its stack trace for whoever
            // catches the ErrorException.
            exception.initCause(e);
            throw exception;
        }

        return tunnelSocket;
    }

    /*
     *  Get proxy host, port, authentication credentials as configured by user
     */
    public static void setProxySettings(
            HttpClientBuilder httpClientBuilder,
            ProxySettings proxySettings,
            ILogger logger)
            throws ErrorException {

        // Acts only for an enabled HTTP-type proxy that is not bypassed for this host. Its
        // HttpHost, credentials provider and, for Kerberos, interceptor are stored on
        // proxySettings for getProxyContext to reuse, so this call mutates the caller's object.
        LogUtilities.logFunctionEntrance(logger, httpClientBuilder, proxySettings);

        if (null != proxySettings && proxySettings.m_useProxy && !proxySettings.m_isHostInProxyIgnoreList && proxySettings.m_proxyType.equals(ProxySettings.ProxyType.DS_PT_HTTP)) {

            LogUtilities.logDebug("ProxyAuth is set to " + proxySettings.m_proxyAuth + " with ProxyHost and ProxyPort values as " + proxySettings.m_proxyHost + " and " + proxySettings.m_proxyPort, logger);

            proxySettings.m_proxy = new HttpHost(proxySettings.m_proxyHost, proxySettings.m_proxyPort);
            httpClientBuilder.setProxy(proxySettings.m_proxy);

            // NONE skips credentials entirely; every other value goes to
            // getProxyCredentialsProvider, which throws for types other than BASIC and KERBEROS.
            if (proxySettings.m_proxyAuth != ProxySettings.ProxyAuthentication.NONE) {

                proxySettings.m_credsProvider = getProxyCredentialsProvider(proxySettings, logger);

                httpClientBuilder.setDefaultCredentialsProvider(proxySettings.m_credsProvider);

                if (proxySettings.m_proxyAuth.equals(ProxySettings.ProxyAuthentication.KERBEROS)) {

                    try {

                        // The interceptor is built once per ProxySettings object and reused on
                        // later calls; it needs a Kerberos subject from the ticket cache and is
                        // given the Proxy-Authorization header name.
                        if (proxySettings.m_interceptor == null) {
                            LogUtilities.logDebug("ProxyCanonicalization is set to " + proxySettings.m_proxyKrbCanonicalizeHostName, logger);
                            Subject subj = Kerberos.getSubjectViaTicketCache(logger);

                            proxySettings.m_interceptor =
                                    new KerberosHttpInterceptor(proxySettings.m_proxyKrbServiceName,
                                            proxySettings.m_proxyKrbHostFQDN,
                                            proxySettings.m_proxyKrbRealm,
                                            subj,
                                            proxySettings.m_proxyKrbCanonicalizeHostName.booleanValue(),
                                            "Proxy-Authorization");
                        }

                    } catch (Exception e) {

                        // Any failure getting the subject or building the interceptor, including
                        // unboxing a null canonicalize flag, is reported as
                        // UNSUPPORTED_OPERATION_ERR with the original message.
                        throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.UNSUPPORTED_OPERATION_ERR, e.getMessage());
                    }
                }

            }

        }
    }

    /**
     * Builds a fresh context from the state that setProxySettings left behind. When both the proxy
     * host and the interceptor are set, the proxy goes into the auth cache with a
     * KerberosProxyAuthScheme built from a newly fetched token. The credentials provider is
     * attached as it stands, which is null if auth was NONE or setProxySettings never configured
     * it.
     */
    public static HttpContext getProxyContext(ProxySettings proxySettings, ILogger logger) throws ErrorException {

        try {
            HttpClientContext context = HttpClientContext.create();
            BasicAuthCache authCache = new BasicAuthCache();

            if (proxySettings.m_proxy != null && proxySettings.m_interceptor != null) {
                // A new Kerberos token is fetched on every call, not cached on proxySettings.
                authCache.put(proxySettings.m_proxy, new KerberosProxyAuthScheme(proxySettings.m_interceptor.getKerberosToken()));
            }

            context.setAuthCache(authCache);
            context.setCredentialsProvider(proxySettings.m_credsProvider);

            return context;

        } catch (Exception e) {

            // Failures such as token retrieval surface as UNSUPPORTED_OPERATION_ERR carrying the
            // original message.
            throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.UNSUPPORTED_OPERATION_ERR, e.getMessage());
        }
    }

    /**
     * Credentials are scoped to the proxy host and port only. BASIC stores the configured user and
     * password, while KERBEROS stores empty strings for both, and any other type, NONE included,
     * throws.
     */
    public static CredentialsProvider getProxyCredentialsProvider(ProxySettings proxySettings, ILogger logger) throws ErrorException {

        LogUtilities.logFunctionEntrance(logger, proxySettings);
        CredentialsProvider credsProvider = null;

        if (proxySettings.m_proxyAuth.equals(ProxySettings.ProxyAuthentication.BASIC)) {

            LogUtilities.logDebug("Set ProxyUid and ProxyPwd values for Basic proxy authentication", logger);
            credsProvider = new BasicCredentialsProvider();

            credsProvider.setCredentials(
                    new AuthScope(proxySettings.m_proxyHost, proxySettings.m_proxyPort),
                    new UsernamePasswordCredentials(proxySettings.m_proxyUid, proxySettings.m_proxyPwd));

        } else if (proxySettings.m_proxyAuth.equals(ProxySettings.ProxyAuthentication.KERBEROS)) {

            credsProvider = new BasicCredentialsProvider();

            credsProvider.setCredentials(
                    new AuthScope(proxySettings.m_proxyHost, proxySettings.m_proxyPort),
                    new UsernamePasswordCredentials(EMPTY_CREDENTIAL_STRING, EMPTY_CREDENTIAL_STRING));

        } else {

            throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.UNSUPPORTED_OPERATION_ERR, PROXY_UNKNOWN_TYPE_ERR);
        }

        return credsProvider;
    }

    /**
     * Maps URI schemes to socket factories. Example: scheme https with an enabled HTTP proxy gives
     * {http: PlainConnectionSocketFactory, https: connectionFactory}, and a SOCKS proxy swaps the
     * http entry for a SOCKS plain factory. The same scheme with no proxy gives {https:
     * connectionFactory}, and scheme http always gives {http: connectionFactory}.
     */
    private static Registry<ConnectionSocketFactory> createSocketFactoryRegistry(
            ConnectionSocketFactory connectionFactory,
            ProxySettings proxySettings,
            String scheme,
            ILogger logger)
            throws ErrorException {

        LogUtilities.logFunctionEntrance(logger, connectionFactory, proxySettings, scheme);

        Registry<ConnectionSocketFactory> socketFactoryRegistry = null;

        // If the proxy is active but its type is neither HTTP nor SOCKS, no inner branch matches
        // and null is returned; an unrecognised scheme also returns null.
        if(null != proxySettings && proxySettings.m_useProxy && !proxySettings.m_isHostInProxyIgnoreList && scheme.equals(HTTPS_SCHEME)) {

            if (proxySettings.m_proxyType.equals(ProxySettings.ProxyType.DS_PT_HTTP)) {

                socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register(HTTP_SCHEME, new PlainConnectionSocketFactory())
                        .register(HTTPS_SCHEME, connectionFactory).build();

            } else if (proxySettings.m_proxyType.equals(ProxySettings.ProxyType.DS_PT_SOCKS)) {

                socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register(HTTP_SCHEME, new SocksPlainConnectionSocketFactory(logger))
                        .register(HTTPS_SCHEME, connectionFactory).build();
            }

        } else if(scheme.equals(HTTPS_SCHEME)) {

            socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register(HTTPS_SCHEME, connectionFactory).build();
        }
        else if(scheme.equals(HTTP_SCHEME)) {

            socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register(HTTP_SCHEME, connectionFactory).build();
        }
        return socketFactoryRegistry;
    }
    /**
     * Registry keys that must match the scheme of request URIs for the connection manager to find
     * a socket factory.
     */
    private static final String HTTP_SCHEME="http";
    private static final String HTTPS_SCHEME = "https";

}
