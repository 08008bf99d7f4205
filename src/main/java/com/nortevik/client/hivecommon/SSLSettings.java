package com.nortevik.client.hivecommon;

/** TLS settings of the connection to the workspace and of result downloads. */
public class SSLSettings
{
    /**
     * TLS is on unless it is turned off here.
     */
    public boolean m_enableSSL = true;

    /** Trusts a certificate that no authority signed. */
    public boolean m_allowSelfSigned = false;

    /** Accepts a certificate whose name differs from the host. */
    public boolean m_certNamesMismatch = false;
}
