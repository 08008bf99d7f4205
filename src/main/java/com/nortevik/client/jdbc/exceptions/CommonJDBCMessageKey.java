package com.nortevik.client.jdbc.exceptions;

/** Keys of the common messages; their texts are in jdbc/messages.properties. */
public enum CommonJDBCMessageKey
{
    CONN_PROXY_TUNNEL_ERR,
    /**
     * Also raised when an SSL context cannot be built.
     */
    UNSUPPORTED_OPERATION_ERR
}
