/*
 * Session contract in which executeStatement returns the context that createRowsetBuffer,
 * fetchNRows and closeOperation all take, and disconnect ends the session; T ties a client to the
 * row buffer type its fetches fill.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.exceptions.OperationCanceledException;
import com.nortevik.client.support.exceptions.ErrorException;

/** A session on the server: runs statements and fetches their rows. */
public interface IHiveClient<T extends IHiveServerBuffer>
{
    HiveOperationContext executeStatement(String statement) throws ErrorException;

    RowsetBuffer<T> createRowsetBuffer(HiveOperationContext operationContext) throws ErrorException;

    void fetchNRows(HiveOperationContext operationContext, RowsetBuffer<T> rowBuffer, int maxRows)
        throws ErrorException, OperationCanceledException;

    void closeOperation(HiveOperationContext operationContext) throws ErrorException;

    void disconnect() throws ErrorException;
}
