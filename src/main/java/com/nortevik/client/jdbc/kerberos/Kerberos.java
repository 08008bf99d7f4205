package com.nortevik.client.jdbc.kerberos;

import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import javax.security.auth.Subject;

public final class Kerberos
{
    public static Subject getSubjectViaTicketCache(ILogger logger) throws ErrorException
    {
        throw new UnsupportedOperationException("TODO");
    }
}
