/*
 * Logs in through JAAS with the Kerberos login module and returns the authenticated subject. The
 * module is configured in code rather than by the process-wide JAAS configuration: an anonymous
 * Configuration hands back one static entry for whatever application name is asked. A login
 * failure is rethrown as a driver ErrorException.
 */
package com.nortevik.client.jdbc.kerberos;

import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/** Kerberos logins of the driver. */
public final class Kerberos
{
    /**
     * One REQUIRED Krb5LoginModule entry. useTicketCache makes it take credentials from the ticket
     * cache, and doNotPrompt makes it fail rather than ask for a password, so a missing ticket
     * ends in a LoginException.
     */
    private static final AppConfigurationEntry[] TICKET_CACHE_LOGIN = {
        new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
            Map.of("useTicketCache", "true", "doNotPrompt", "true"))};

    private Kerberos() {}

    /** The subject of a JAAS login with the ticket-granting ticket of the default ticket cache. */
    public static Subject getSubjectViaTicketCache(ILogger logger) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger);
        try
        {
            // The empty name does no harm because the Configuration ignores the name it is given.
            // No callback handler is passed, since prompting is off.
            LoginContext login = new LoginContext("", new Subject(), null, new Configuration()
            {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name)
                {
                    return TICKET_CACHE_LOGIN;
                }
            });
            login.login();
            return login.getSubject();
        }
        catch (LoginException e)
        {
            // Any LoginException, such as an empty ticket cache, surfaces under the
            // unsupported-operation key with the JAAS message, and the original is kept as the
            // cause.
            ErrorException error = DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.UNSUPPORTED_OPERATION_ERR, e.getMessage());
            error.initCause(e);
            throw error;
        }
    }
}
