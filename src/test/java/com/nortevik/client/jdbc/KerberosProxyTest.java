package com.nortevik.client.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.nio.file.StandardCopyOption;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.jupiter.api.Test;

/** Kerberos proxy authentication against a KDC of the test's own. */
class KerberosProxyTest
{
    private static final String REALM = "TEST.LOCAL";

    /** The ticket-cache login's SPNEGO tokens, from the auth cache and the interceptor, are accepted. */
    @Test
    void proxyTokenIsAccepted() throws Exception
    {
        File dir = Files.createTempDirectory("kdc").toFile();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(false);
        try (ServerSocket socket = new ServerSocket(0))
        {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        kdc.init();
        kdc.start();
        // The login reads the default ticket cache, kept aside meanwhile.
        Path cache = Path.of("/tmp/krb5cc_" + new UnixSystem().getUid());
        Path aside = Path.of(cache + ".aside");
        boolean hadCache = Files.exists(cache);
        if (hadCache)
        {
            Files.move(cache, aside, StandardCopyOption.REPLACE_EXISTING);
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
            proxy.m_proxyKrbRealm = REALM;
            HttpClientFactory.setProxySettings(HttpClientBuilder.create(), proxy, null);
            HttpClientContext context = (HttpClientContext) HttpClientFactory.getProxyContext(proxy, null);
            HttpGet request = new HttpGet("https://localhost/file");
            String cached = ((SPNegoScheme) context.getAuthCache().get(proxy.m_proxy))
                .authenticate(null, request, context).getValue();
            assertEquals("alice@" + REALM, accept(cached, keytab));

            proxy.m_interceptor.process(request, context);
            assertEquals("alice@" + REALM, accept(request.getFirstHeader("Proxy-Authorization").getValue(), keytab));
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

    /** Accepts the Negotiate header value as the proxy's service would and returns the client's name. */
    private static String accept(String header, File keytab) throws Exception
    {
        assertTrue(header.startsWith("Negotiate "), header);
        byte[] token = Base64.getDecoder().decode(header.substring("Negotiate ".length()));
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab.getPath(), "storeKey", "true",
            "isInitiator", "false", "doNotPrompt", "true", "principal", "HTTP/localhost@" + REALM);
        LoginContext login = new LoginContext("", new Subject(), null, new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        });
        login.login();
        return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<String>) () ->
        {
            GSSContext acceptor = GSSManager.getInstance().createContext((GSSCredential) null);
            acceptor.acceptSecContext(token, 0, token.length);
            assertTrue(acceptor.isEstablished());
            return acceptor.getSrcName().toString();
        });
    }
}
