/*
 * Starts a Kerby KDC in a temp directory, puts a user's ticket in the default ticket cache and
 * exports a keytab for the HTTP/localhost service. It then checks that the driver's Kerberos proxy
 * authentication sends Negotiate tokens that this service accepts as that user. The token is
 * checked on the CONNECT that the HTTP client sends to a plain local socket acting as the proxy,
 * and in the header that the proxy settings' interceptor adds. accept() plays the proxy's side
 * with GSS-API under the keytab login.
 */
package com.nortevik.client.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpGet;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.sun.security.auth.module.UnixSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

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
    /** The ticket-cache login's tokens, on the workspace client's CONNECT and from the interceptor, are accepted. */
    @Test
    void proxyTokenIsAccepted() throws Exception
    {
        File dir = Files.createTempDirectory("kdc").toFile();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("TEST.LOCAL");
        kdc.setAllowUdp(false);
        // Binding port 0 and closing the socket yields a free TCP port, which the KDC then listens
        // on.
        try (ServerSocket socket = new ServerSocket(0))
        {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        // init() writes the KDC's files into the work directory, among them the krb5.conf that a
        // later step reads.
        kdc.init();
        kdc.start();
        // The login reads the default ticket cache; one that was there is put back after.
        Path cache = Path.of("/tmp/krb5cc_" + new UnixSystem().getUid());
        // Any existing cache is moved aside rather than deleted, so the finally block can restore
        // it after removing the test's own cache.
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
            // This requests a TGT for the user from the KDC and writes it to the default cache
            // path, so a login that reads the ticket cache finds it without a password.
            kdc.getKrbClient().storeTicket(kdc.getKrbClient().requestTgt("alice", "secret"), cache.toFile());
            // The JDK's Kerberos code is pointed at the generated config, so both the client login
            // and the acceptor reach this realm. The property is not reset afterwards and stays
            // set for the rest of the JVM.
            System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());

            HiveJDBCSettings settings = new HiveJDBCSettings();
            ProxySettings proxy = settings.m_proxySettings;
            // The service principal logs in from the exported keytab; its Subject holds the keys
            // that accept() needs to take client tokens.
            Subject service = JaasKrbUtil.loginUsingKeytab("HTTP/localhost@TEST.LOCAL", keytab);
            CompletableFuture<?> call;
            // The proxy here is a plain server socket: it reads the request head and never
            // answers.
            try (ServerSocket proxyServer = new ServerSocket(0))
            {
                proxy.m_useProxy = true;
                proxy.m_proxyHost = "localhost";
                proxy.m_proxyPort = proxyServer.getLocalPort();
                proxy.m_proxyAuth = ProxySettings.ProxyAuthentication.KERBEROS;
                // The host name matches the HTTP/localhost principal exported into the keytab
                // above.
                proxy.m_proxyKrbHostFQDN = "localhost";
                // The workspace client's CONNECT carries the token; the request then fails at the closed socket.
                CloseableHttpClient client = CommonUtils.createHttpClientBuilder(settings, null).build();
                // The request runs on another thread because execute blocks until the socket
                // closes. An IOException is the expected end, since the socket never replies.
                call = CompletableFuture.runAsync(() -> assertThrows(IOException.class,
                    () -> client.execute(new HttpGet("https://localhost/sql")).close()));
                // accept() waits for the client's connection to the proxy port.
                try (Socket connection = proxyServer.accept())
                {
                    // The request head is read as ASCII and ends at the first blank line.
                    List<String> lines = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                        StandardCharsets.US_ASCII)).lines().takeWhile(line -> !line.isEmpty()).toList();
                    // An https target makes the client tunnel with CONNECT; the URL gives no port,
                    // so the default 443 is used.
                    assertTrue(lines.get(0).startsWith("CONNECT localhost:443 "));
                    String header = lines.stream().filter(line -> line.startsWith("Proxy-Authorization: "))
                        .findFirst().orElseThrow().substring("Proxy-Authorization: ".length());
                    // If the service accepts the token and names the user's principal, the token
                    // came from the ticket-cache login.
                    assertEquals("alice@TEST.LOCAL", accept(header, service));
                }
            }
            // This joins the client thread and rethrows if its assertThrows failed; by now the
            // proxy socket is closed.
            call.get();
            HttpGet request = new HttpGet("https://localhost/file");
            // process() is called directly with a null context; the header it adds must also hold
            // a token that the service accepts for the user.
            proxy.m_interceptor.process(request, null);
            assertEquals("alice@TEST.LOCAL", accept(request.getFirstHeader("Proxy-Authorization").getValue(), service));
        }
        finally
        {
            // The test's ticket cache is removed first, then one that existed before is put back;
            // the KDC is stopped last.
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
        // Removing the scheme word leaves the base64 token, which is decoded to bytes.
        byte[] token = Base64.getDecoder().decode(header.replaceFirst("^Negotiate ", ""));
        return Subject.doAs(service, (PrivilegedExceptionAction<String>) () ->
        {
            // A null credential makes the acceptor use the default credentials of the current
            // Subject, here the keytab login.
            GSSContext acceptor = GSSManager.getInstance().createContext((GSSCredential) null);
            // The test expects this single token to set up the context, so that getSrcName can
            // name the initiator.
            acceptor.acceptSecContext(token, 0, token.length);
            return acceptor.getSrcName().toString();
        });
    }
}
