/*
 * Wraps the client context, with its timestamp and user agent, that is attached to a frontend log.
 */
package com.nortevik.client.hivecommon.telemetry;

class FrontendLogContext {
    public ClientContext client_context;
}
