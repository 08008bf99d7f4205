package com.nortevik.client.hivecommon.api;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.nortevik.client.support.exceptions.ErrorException;

/** Rows of one fetch; m_hiveServer2Buffer is the fetch response that they came in. */
public abstract class HiveServer2BaseBuffer implements IHiveServerBuffer
{
    /**
     * Each setter replaces the held rows, so a fetch's values must be read before the next fetch.
     */
    public TFetchResultsResp m_hiveServer2Buffer;

    /** Takes the rows of a fetch response in place of the ones held. */
    public abstract void setFetchResults(TFetchResultsResp response) throws ErrorException;

    /** Takes the rows of a downloaded result file in place of the ones held. */
    public abstract void setResultFile(byte[] resultFile) throws ErrorException;

    /** The value at a row and a column (both from 0), or null for SQL NULL. */
    public abstract Object getValue(int row, int column);
}
