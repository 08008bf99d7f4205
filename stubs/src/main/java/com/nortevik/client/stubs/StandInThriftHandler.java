/*
 * Each ExecuteStatement runs to completion before it answers: a staging statement becomes one
 * prepared row, and any other SQL runs on H2 with all its rows copied into an Operation kept under
 * the operation GUID until CloseOperation. FetchResults then pages through those rows by a cursor,
 * inline or through links whose bytes go into the workspace's m_files, using the m_rowsPerFile,
 * m_expiredLinksToSend and m_port of the shared workspace.
 */
package com.nortevik.client.stubs;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.*;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.jpountz.lz4.LZ4FrameOutputStream;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Thrift calls of the stand-in: SQL runs in one in-memory H2 database, results go out as Arrow
 * IPC streams, inline or as links to result files; staging statements answer with a staging row.
 */
final class StandInThriftHandler implements TCLIService.Iface
{
    private static final String DATABASE = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1";

    private static final Pattern STAGING = Pattern.compile(
        "(?is)\\s*(PUT|GET|REMOVE)\\s+'([^']*)'(?:\\s+(?:INTO|TO)\\s+'([^']*)')?(?:\\s+OVERWRITE)?\\s*");

    private static final BufferAllocator s_allocator = new RootAllocator();

    private final StandInWorkspace m_workspace;

    private final Map<ByteBuffer, Operation> m_operations = new ConcurrentHashMap<>();

    /** A result held for fetching, with what the client said it can take. */
    private static final class Operation
    {
        final List<TColumnDesc> m_columns = new ArrayList<>();

        final List<Object[]> m_rows = new ArrayList<>();

        boolean m_canDownload, m_lz4, m_staging;

        int m_cursor;

        void addColumn(String name, TTypeId type)
        {
            m_columns.add(new TColumnDesc(name, new TTypeDesc(type), m_columns.size() + 1));
        }
    }

    StandInThriftHandler(StandInWorkspace workspace)
    {
        m_workspace = workspace;
    }

    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req)
    {
        return new TOpenSessionResp(success(), TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8)
            .setSessionHandle(new TSessionHandle(newHandle()));
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req)
    {
        return new TCloseSessionResp(success());
    }

    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req)
    {
        Operation operation = new Operation();
        operation.m_canDownload = req.isCanDownloadResult();
        operation.m_lz4 = req.isCanDecompressLZ4Result() && operation.m_canDownload;
        String sql = req.getStatement();
        Matcher staging = STAGING.matcher(sql);
        if (staging.matches())
        {
            // PUT '<local>' INTO '<volume path>', GET '<volume path>' TO '<local>', REMOVE '<volume path>'
            String name = staging.group(1).toUpperCase();
            boolean put = "PUT".equals(name);
            stage(operation, name, staging.group(put ? 2 : 3), staging.group(put ? 3 : 2));
        }
        else
        {
            try (Connection connection = DriverManager.getConnection(DATABASE);
                Statement statement = connection.createStatement())
            {
                if (statement.execute(sql))
                {
                    ResultSet results = statement.getResultSet();
                    ResultSetMetaData metadata = results.getMetaData();
                    for (int column = 1; column <= metadata.getColumnCount(); column++)
                    {
                        operation.addColumn(
                            metadata.getColumnLabel(column), typeOf(metadata.getColumnType(column)));
                    }
                    while (results.next())
                    {
                        Object[] row = new Object[operation.m_columns.size()];
                        for (int column = 0; column < row.length; column++)
                        {
                            row[column] = results.getObject(column + 1);
                        }
                        operation.m_rows.add(row);
                    }
                }
            }
            catch (SQLException e)
            {
                return new TExecuteStatementResp(new TStatus(TStatusCode.ERROR_STATUS)
                    .setErrorMessage(e.getMessage()).setSqlState(e.getSQLState()));
            }
        }
        THandleIdentifier id = newHandle();
        m_operations.put(ByteBuffer.wrap(id.getGuid()), operation);
        // hasResultSet here follows whether any row came back, so a SELECT with no rows reports
        // none, whereas HiveServer2 sets it for any statement that yields a result set.
        return new TExecuteStatementResp(success())
            .setOperationHandle(new TOperationHandle(id, !operation.m_rows.isEmpty()));
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req)
    {
        // An unknown handle gives a null operation and a NullPointerException here, whereas
        // HiveServer2 answers such a call with an error status.
        Operation operation = m_operations.get(key(req.getOperationHandle()));
        return new TGetResultSetMetadataResp(success()).setSchema(new TTableSchema(operation.m_columns))
            .setLz4Compressed(operation.m_lz4).setIsStagingOperation(operation.m_staging);
    }

    /** The next page inline, or up to three result file links when the result is larger. */
    @Override
    public synchronized TFetchResultsResp FetchResults(TFetchResultsReq req) throws TException
    {
        Operation operation = m_operations.get(key(req.getOperationHandle()));
        if (req.isSetStartRowOffset())
        {
            operation.m_cursor = (int) req.getStartRowOffset();
        }
        int total = operation.m_rows.size();
        TRowSet rowSet = new TRowSet(operation.m_cursor);
        try
        {
            if (!operation.m_canDownload || total <= req.getMaxRows() || operation.m_staging)
            {
                int end = (int) Math.min(total, operation.m_cursor + req.getMaxRows());
                rowSet.addToArrowBatches(new TSparkArrowBatch(
                    ByteBuffer.wrap(toArrow(operation, operation.m_cursor, end)), end - operation.m_cursor));
                operation.m_cursor = end;
            }
            else
            {
                rowSet.setResultLinks(new ArrayList<>());
                for (int link = 0; link < 3 && operation.m_cursor < total; link++)
                {
                    int end = Math.min(total, operation.m_cursor + m_workspace.m_rowsPerFile);
                    byte[] arrow = toArrow(operation, operation.m_cursor, end);
                    ByteArrayOutputStream file = new ByteArrayOutputStream();
                    try (OutputStream out = operation.m_lz4 ? new LZ4FrameOutputStream(file) : file)
                    {
                        out.write(arrow);
                    }
                    String id = UUID.randomUUID().toString();
                    m_workspace.m_files.put(id, file.toByteArray());
                    boolean expired = 0 < m_workspace.m_expiredLinksToSend;
                    m_workspace.m_expiredLinksToSend -= expired ? 1 : 0;
                    rowSet.addToResultLinks(new TSparkArrowResultLink(
                        "https://localhost:" + m_workspace.m_port + "/files/" + id,
                        System.currentTimeMillis() + (expired ? -60_000 : 600_000),
                        operation.m_cursor, end - operation.m_cursor, arrow.length));
                    operation.m_cursor = end;
                }
            }
        }
        catch (IOException e)
        {
            throw new TException(e);
        }
        return new TFetchResultsResp(success()).setResults(rowSet).setHasMoreRows(operation.m_cursor < total);
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req)
    {
        m_operations.remove(key(req.getOperationHandle()));
        return new TCloseOperationResp(success());
    }

    /** Makes the operation a staging one with its single row. */
    private void stage(Operation operation, String name, String local, String volumePath)
    {
        for (String column : new String[] {"operation", "presignedUrl", "localFile", "volumePath"})
        {
            operation.addColumn(column, TTypeId.STRING_TYPE);
        }
        operation.m_rows.add(new Object[] {name, "https://localhost:" + m_workspace.m_port + "/volumes/"
            + volumePath.replaceFirst("^/", ""), local, volumePath});
        operation.m_staging = true;
    }

    private static ByteBuffer key(TOperationHandle handle)
    {
        return ByteBuffer.wrap(handle.getOperationId().getGuid());
    }

    private static TStatus success()
    {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    private static THandleIdentifier newHandle()
    {
        return new THandleIdentifier(
            ByteBuffer.wrap(StandInWorkspace.random(16)), ByteBuffer.wrap(StandInWorkspace.random(16)));
    }

    private static TTypeId typeOf(int jdbcType)
    {
        return switch (jdbcType)
        {
            case Types.INTEGER -> TTypeId.INT_TYPE;
            case Types.BIGINT -> TTypeId.BIGINT_TYPE;
            case Types.BOOLEAN -> TTypeId.BOOLEAN_TYPE;
            case Types.DOUBLE, Types.FLOAT, Types.REAL -> TTypeId.DOUBLE_TYPE;
            default -> TTypeId.STRING_TYPE;
        };
    }

    /** Rows [from, to) as an Arrow IPC stream: the schema, one record batch and the end. */
    private static byte[] toArrow(Operation operation, int from, int to) throws IOException
    {
        List<Field> fields = new ArrayList<>();
        for (TColumnDesc column : operation.m_columns)
        {
            fields.add(Field.nullable(column.getColumnName(), switch (column.getTypeDesc().getType())
            {
                case INT_TYPE -> new ArrowType.Int(32, true);
                case BIGINT_TYPE -> new ArrowType.Int(64, true);
                case BOOLEAN_TYPE -> ArrowType.Bool.INSTANCE;
                case DOUBLE_TYPE -> new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
                default -> ArrowType.Utf8.INSTANCE;
            }));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (VectorSchemaRoot root = VectorSchemaRoot.create(new Schema(fields), s_allocator);
            ArrowStreamWriter writer = new ArrowStreamWriter(root, null, out))
        {
            root.allocateNew();
            for (int row = from; row < to; row++)
            {
                for (int column = 0; column < fields.size(); column++)
                {
                    Object value = operation.m_rows.get(row)[column];
                    if (null != value)
                    {
                        set(root.getVector(column), operation.m_columns.get(column), row - from, value);
                    }
                }
            }
            root.setRowCount(to - from);
            writer.start();
            writer.writeBatch();
            writer.end();
        }
        return out.toByteArray();
    }

    private static void set(FieldVector vector, TColumnDesc column, int index, Object value)
    {
        switch (column.getTypeDesc().getType())
        {
            case INT_TYPE -> ((IntVector) vector).setSafe(index, ((Number) value).intValue());
            case BIGINT_TYPE -> ((BigIntVector) vector).setSafe(index, ((Number) value).longValue());
            case BOOLEAN_TYPE -> ((BitVector) vector).setSafe(index, (Boolean) value ? 1 : 0);
            case DOUBLE_TYPE -> ((Float8Vector) vector).setSafe(index, ((Number) value).doubleValue());
            default -> ((VarCharVector) vector).setSafe(index, value.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
