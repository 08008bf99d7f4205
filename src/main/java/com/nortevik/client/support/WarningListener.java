/*
 * Carries a MessageSource and a Locale given at construction and returns them through the
 * IWarningListener getters; TestSupport builds one for each client with the driver's Hive messages
 * and Locale.ROOT.
 */
package com.nortevik.client.support;

import java.util.Locale;

/** The warning listener of a connection: its message source and locale. */
public class WarningListener implements IWarningListener
{
    private final MessageSource m_messageSource;

    private final Locale m_locale;

    public WarningListener(MessageSource messageSource, Locale locale)
    {
        m_messageSource = messageSource;
        m_locale = locale;
    }

    @Override
    public MessageSource getMessageSource()
    {
        return m_messageSource;
    }

    @Override
    public Locale getLocale()
    {
        return m_locale;
    }
}
