/*
 * Mutable per-execution telemetry state, starting with an empty row set type, null volume fields
 * and zero retries.
 */
package com.nortevik.client.hivecommon.telemetry;

public class TelemetryExecContext {
    public String m_rowSetType = "";

    public String m_volume_operation_type = null;

    public String m_volume_path = null;

    public int m_retriedCounter = 0;
}
