/*
 * Describes one SQL execution for telemetry: statement type, whether results were compressed, the
 * execution result, a chunk id and a retry count. The constructor stores every argument unchanged,
 * with no validation or range checks on the id or count.
 */
package com.nortevik.client.hivecommon.telemetry;

class SqlExecutionEvent {
    public String statement_type;
    public boolean is_compressed;
    public String execution_result;
    public long chunk_id;
    public int retry_count;

    public SqlExecutionEvent(String statement_type, boolean is_compressed, String execution_result, long chunk_id, int retry_count) {
        this.statement_type = statement_type;
        this.is_compressed = is_compressed;
        this.execution_result = execution_result;
        this.chunk_id = chunk_id;
        this.retry_count = retry_count;
    }
}
