package com.nortevik.client.support;

import java.util.Locale;

/** Receives the warnings of a connection; gives the message source and locale to word them in. */
public interface IWarningListener
{
    MessageSource getMessageSource();

    Locale getLocale();
}
