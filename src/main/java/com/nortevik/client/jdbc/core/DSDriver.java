package com.nortevik.client.jdbc.core;

import com.nortevik.client.support.MessageSource;

/** Holds the common messages of the JDBC layer. */
public final class DSDriver
{
    /**
     * One message source for the whole JDBC layer, keyed by CommonJDBCMessageKey.
     */
    public static final MessageSource s_CommonMessages =
        new MessageSource("com.nortevik.client.jdbc.messages");

    private DSDriver() {}
}
