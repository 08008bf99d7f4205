/*
 * Holds a result set's rows decoded from Arrow IPC streams into plain Object arrays, one per row,
 * so the row and column accessors read from memory. Rows come either from the Arrow batches of a
 * Thrift fetch response or from a whole downloaded file, and each load replaces what was held.
 * Decoding walks every record batch of each stream and copies each cell out, turning Arrow Text
 * into String.
 */
package com.nortevik.client.spark.arrow;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowBatch;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamReader;
import org.apache.arrow.vector.util.Text;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Rows that came as Arrow IPC streams, inline in a fetch or in a downloaded result file. */
public class ArrowBuffer extends HiveServer2BaseBuffer
{
    /**
     * One root allocator is shared by all readers. The rows hold the objects returned by
     * getObject, not the vectors, so each reader can release its vector memory when it closes.
     */
    private static final BufferAllocator s_allocator = new RootAllocator();

    private final ILogger m_log;

    /**
     * Each entry is one row with one slot per Arrow field, in field order. A load with several
     * batches or streams appends them all in order.
     */
    private final List<Object[]> m_rows = new ArrayList<>();

    public ArrowBuffer(
        ILogger log, List<TColumnDesc> columns, boolean mapExactPrecision, HiveJDBCSettings settings)
    {
        m_log = log;
    }

    @Override
    public void setFetchResults(TFetchResultsResp response) throws ErrorException
    {
        m_hiveServer2Buffer = response;
        m_rows.clear();
        // A response with no results or no Arrow batches is still stored above but leaves zero
        // rows, so getNumRows gives 0.
        if (response.isSetResults() && response.getResults().isSetArrowBatches())
        {
            for (TSparkArrowBatch batch : response.getResults().getArrowBatches())
            {
                // Every batch's stream is appended, so the rows of the second batch follow those
                // of the first.
                read(batch.getBatch());
            }
        }
    }

    @Override
    public void setResultFile(byte[] resultFile) throws ErrorException
    {
        // Clearing first makes a downloaded file replace the previous file's rows rather than add
        // to them. If the read fails partway, the rows decoded before the error stay.
        m_rows.clear();
        read(resultFile);
    }

    /** Takes the rows of one Arrow batch in place of the ones held. */
    public void deserializeBatch(TSparkArrowBatch batch) throws ErrorException
    {
        // A single batch is decoded like a whole file and replaces the rows held.
        setResultFile(batch.getBatch());
    }

    /** The values of the first row as text: the details of a volume staging operation. */
    public List<String> getUCVolIngestionOpDetails()
    {
        List<String> details = new ArrayList<>();
        if (!m_rows.isEmpty())
        {
            for (Object value : m_rows.get(0))
            {
                // Null cells stay null rather than becoming the string "null". An empty buffer
                // gives an empty list.
                details.add(null == value ? null : value.toString());
            }
        }
        return details;
    }

    @Override
    public int getNumRows()
    {
        return m_rows.size();
    }

    @Override
    public Object getValue(int row, int column)
    {
        // There is no range check, so a row or column outside what was read throws
        // IndexOutOfBoundsException.
        return m_rows.get(row)[column];
    }

    private void read(byte[] stream) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, stream.length);
        try (ArrowStreamReader reader = new ArrowStreamReader(new ByteArrayInputStream(stream), s_allocator))
        {
            VectorSchemaRoot root = reader.getVectorSchemaRoot();
            // loadNextBatch refills the same root each time, so values are copied out before the
            // next call overwrites them. It returns false at the end of the stream.
            while (reader.loadNextBatch())
            {
                List<FieldVector> vectors = root.getFieldVectors();
                for (int row = 0; row < root.getRowCount(); row++)
                {
                    Object[] values = new Object[vectors.size()];
                    for (int column = 0; column < values.length; column++)
                    {
                        Object value = vectors.get(column).getObject(row);
                        // Arrow hands string cells back as Text. Turning them into String lets
                        // callers treat them as ordinary Java strings.
                        values[column] = (value instanceof Text) ? value.toString() : value;
                    }
                    m_rows.add(values);
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            // IO and runtime failures while reading become a row-fetching error with the original
            // message and cause.
            ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), String.valueOf(e.getMessage()));
            error.initCause(e);
            throw error;
        }
    }
}
