/*
 * getKerberosToken builds the principal name, then creates the GSS-API context inside Subject.doAs
 * so that the subject's Kerberos credentials are used, and returns the first token. process calls
 * it for each request, so every request gets a newly made token, and any failure reaches the HTTP
 * client as an HttpException.
 */
package com.nortevik.client.hivecommon.utils.kerberos;

import com.nortevik.client.jdbc42.internal.apache.http.HttpException;
import com.nortevik.client.jdbc42.internal.apache.http.HttpRequest;
import com.nortevik.client.jdbc42.internal.apache.http.HttpRequestInterceptor;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.HttpContext;

import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Adds a SPNEGO token for the service principal serviceName/hostFQDN@realm, made with the Kerberos
 * credentials of the subject, as "Negotiate" value of the header that it is given.
 */
public class KerberosHttpInterceptor implements HttpRequestInterceptor
{
    /**
     * Mechanism identifier passed to createContext so that the token is SPNEGO-wrapped.
     */
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    /**
     * Name type given to createName, so the principal string is parsed as a Kerberos principal.
     */
    private static final String KRB5_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";

    private final String m_serviceName;

    private final String m_hostFQDN;

    private final String m_realm;

    private final Subject m_subject;

    /**
     * When true, the host is resolved through DNS on each token request and its canonical name is
     * used.
     */
    private final boolean m_canonicalizeHostName;

    private final String m_headerName;

    public KerberosHttpInterceptor(
        String serviceName, String hostFQDN, String realm, Subject subject, boolean canonicalizeHostName, String headerName)
    {
        m_serviceName = serviceName;
        m_hostFQDN = hostFQDN;
        m_realm = realm;
        m_subject = subject;
        m_canonicalizeHostName = canonicalizeHostName;
        m_headerName = headerName;
    }

    /** A new SPNEGO token for the service, Base64 encoded; a realm of null means the default realm. */
    public String getKerberosToken() throws Exception
    {
        // A failed lookup throws UnknownHostException out of this method, and from process as an
        // HttpException.
        String host = m_canonicalizeHostName ? InetAddress.getByName(m_hostFQDN).getCanonicalHostName() : m_hostFQDN;
        // For example, service HTTP, host h and realm R give HTTP/h@R; a null realm gives HTTP/h.
        String principal = m_serviceName + "/" + host + (null == m_realm ? "" : "@" + m_realm);
        return Subject.doAs(m_subject, (PrivilegedExceptionAction<String>) () ->
        {
            GSSManager manager = GSSManager.getInstance();
            // Null credentials mean the default initiator credentials, looked up from the subject
            // that doAs set.
            GSSContext context = manager.createContext(
                manager.createName(principal, new Oid(KRB5_PRINCIPAL_NAME_OID)),
                new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);
            try
            {
                // An empty input token asks for the first token of the exchange; no reply from the
                // server is processed.
                return Base64.getEncoder().encodeToString(context.initSecContext(new byte[0], 0, 0));
            }
            finally
            {
                // Disposed in every case, since each call makes a new context.
                context.dispose();
            }
        });
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException
    {
        try
        {
            request.setHeader(m_headerName, "Negotiate " + getKerberosToken());
        }
        catch (Exception e)
        {
            // This override declares only HttpException, so any failure is wrapped with its cause
            // kept.
            throw new HttpException(e.getMessage(), e);
        }
    }
}
