/*
 * Aggregates one driver telemetry event: session and statement ids, nested configuration,
 * connection, volume, execution and error records, and a latency in milliseconds.
 */
package com.nortevik.client.hivecommon.telemetry;

class SqlDriverEvent {
    public String session_id;
    public String sql_statement_id;
    public DriverSystemConfiguration system_configuration;
    public DriverConnectionParameters driver_connection_params;
    public DriverVolumeOperation vol_operation;
    public SqlExecutionEvent sql_operation;
    public DriverErrorInfo error_info;
    public long operation_latency_ms;
}
