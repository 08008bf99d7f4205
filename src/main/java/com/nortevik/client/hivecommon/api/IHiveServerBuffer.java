package com.nortevik.client.hivecommon.api;

/** Rows that came from the server. */
public interface IHiveServerBuffer
{
    /**
     * This is 0 after a fetch that brought no rows.
     */
    int getNumRows();
}
