package com.nortevik.client.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc.rpc.HttpClientFactory;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpGet;
import com.nortevik.client.jdbc42.internal.apache.http.client.protocol.HttpClientContext;
import com.nortevik.client.jdbc42.internal.apache.http.impl.auth.SPNegoScheme;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.sun.security.auth.module.UnixSystem;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.Subject;

import org.apache.kerby.kerberos.kerb.client.JaasKrbUtil;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.jupiter.api.Test;

/** Kerberos proxy authentication, with a KDC of the test's own. */
class KerberosProxyTest
{
    /** The ticket-cache login's tokens, from the auth cache's scheme and the interceptor, are accepted. */
    @Test
    void proxyTokenIsAccepted() throws Exception
    {
        File dir = Files.createTempDirectory("kdc").toFile();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("TEST.LOCAL");
        kdc.setAllowUdp(false);
        try (ServerSocket socket = new ServerSocket(0))
        {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        kdc.init();
        kdc.start();
        // The login reads the default ticket cache; one that was there is put back after.
        Path cache = Path.of("/tmp/krb5cc_" + new UnixSystem().getUid());
        Path aside = Path.of(cache + ".aside");
        boolean hadCache = Files.exists(cache);
        if (hadCache)
        {
            Files.move(cache, aside);
        }
        try
        {
            kdc.createPrincipal("alice", "secret");
            File keytab = new File(dir, "proxy.keytab");
            kdc.createAndExportPrincipals(keytab, "HTTP/localhost");
            kdc.getKrbClient().storeTicket(kdc.getKrbClient().requestTgt("alice", "secret"), cache.toFile());
            System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());

            ProxySettings proxy = new ProxySettings();
            proxy.m_useProxy = true;
            proxy.m_proxyHost = "localhost";
            proxy.m_proxyPort = 3128;
            proxy.m_proxyAuth = ProxySettings.ProxyAuthentication.KERBEROS;
            proxy.m_proxyKrbHostFQDN = "localhost";
            HttpClientFactory.setProxySettings(HttpClientBuilder.create(), proxy, null);
            HttpClientContext context = (HttpClientContext) HttpClientFactory.getProxyContext(proxy, null);
            HttpGet request = new HttpGet("https://localhost/file");
            SPNegoScheme scheme = (SPNegoScheme) context.getAuthCache().get(proxy.m_proxy);
            Subject service = JaasKrbUtil.loginUsingKeytab("HTTP/localhost@TEST.LOCAL", keytab);
            assertEquals("alice@TEST.LOCAL", accept(scheme.authenticate(null, request, context).getValue(), service));
            proxy.m_interceptor.process(request, context);
            assertEquals("alice@TEST.LOCAL", accept(request.getFirstHeader("Proxy-Authorization").getValue(), service));
        }
        finally
        {
            Files.deleteIfExists(cache);
            if (hadCache)
            {
                Files.move(aside, cache);
            }
            kdc.stop();
        }
    }

    /** Accepts a Negotiate header value as the proxy's service would; returns the client's name. */
    private static String accept(String header, Subject service) throws Exception
    {
        byte[] token = Base64.getDecoder().decode(header.replaceFirst("^Negotiate ", ""));
        return Subject.doAs(service, (PrivilegedExceptionAction<String>) () ->
        {
            GSSContext acceptor = GSSManager.getInstance().createContext((GSSCredential) null);
            acceptor.acceptSecContext(token, 0, token.length);
            return acceptor.getSrcName().toString();
        });
    }
}
