package com.nortevik.client.hivecommon.api;

/** The buffer that a fetch fills; m_bufferHasMoreRows tells whether it holds rows to read. */
public class RowsetBuffer<T extends IHiveServerBuffer>
{
    /**
     * Each fetch sets this; it is false before the first fetch.
     */
    public boolean m_bufferHasMoreRows;

    private final T m_buffer;

    public RowsetBuffer(T buffer)
    {
        m_buffer = buffer;
    }

    public T getBuffer()
    {
        return m_buffer;
    }

    public int getNumRows()
    {
        return m_buffer.getNumRows();
    }
}
