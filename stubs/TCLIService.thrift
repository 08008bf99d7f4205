// The HiveServer2 protocol as far as the driver and the stand-in workspace use it: only the
// structs, fields and calls that one of them reads or sends.
namespace java com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift

enum TProtocolVersion {
  HIVE_CLI_SERVICE_PROTOCOL_V10 = 9,
  SPARK_CLI_SERVICE_PROTOCOL_V8 = 0xA507
}

enum TTypeId {
  BOOLEAN_TYPE, TINYINT_TYPE, SMALLINT_TYPE, INT_TYPE, BIGINT_TYPE, FLOAT_TYPE, DOUBLE_TYPE,
  STRING_TYPE, TIMESTAMP_TYPE, BINARY_TYPE, DECIMAL_TYPE, DATE_TYPE, NULL_TYPE
}

enum TStatusCode {
  SUCCESS_STATUS, SUCCESS_WITH_INFO_STATUS, STILL_EXECUTING_STATUS, ERROR_STATUS, INVALID_HANDLE_STATUS
}

struct TStatus {
  1: required TStatusCode statusCode
  2: optional string sqlState
  3: optional i32 errorCode
  4: optional string errorMessage
}

struct THandleIdentifier {
  1: required binary guid
  2: required binary secret
}

struct TSessionHandle {
  1: required THandleIdentifier sessionId
}

struct TOperationHandle {
  1: required THandleIdentifier operationId
  2: required bool hasResultSet
}

struct TTypeDesc {
  1: required TTypeId type
}

struct TColumnDesc {
  1: required string columnName
  2: required TTypeDesc typeDesc
  3: required i32 position
}

struct TTableSchema {
  1: required list<TColumnDesc> columns
}

struct TSparkArrowBatch {
  1: required binary batch
  2: required i64 rowCount
}

struct TSparkArrowResultLink {
  1: required string fileLink
  2: required i64 expiryTime
  3: required i64 startRowOffset
  4: required i64 rowCount
  5: required i64 bytesNum
  6: optional map<string, string> httpHeaders
}

struct TRowSet {
  1: required i64 startRowOffset
  2: optional list<TSparkArrowBatch> arrowBatches
  3: optional list<TSparkArrowResultLink> resultLinks
}

struct TOpenSessionReq {
  1: required TProtocolVersion client_protocol
  2: optional map<string, string> configuration
}

struct TOpenSessionResp {
  1: required TStatus status
  2: required TProtocolVersion serverProtocolVersion
  3: optional TSessionHandle sessionHandle
}

struct TCloseSessionReq {
  1: required TSessionHandle sessionHandle
}

struct TCloseSessionResp {
  1: required TStatus status
}

struct TGetResultSetMetadataResp {
  1: required TStatus status
  2: optional TTableSchema schema
  3: optional bool lz4Compressed
  4: optional bool isStagingOperation
}

struct TFetchResultsReq {
  1: required TOperationHandle operationHandle
  2: required i64 maxRows
  3: optional i64 maxBytes
  // Restarts the result at this row, so that a failed or expired download gets fresh links.
  4: optional i64 startRowOffset
}

struct TFetchResultsResp {
  1: required TStatus status
  2: optional bool hasMoreRows
  3: optional TRowSet results
}

struct TSparkGetDirectResults {
  1: required i64 maxRows
  2: optional i64 maxBytes
}

struct TSparkDirectResults {
  1: optional TGetResultSetMetadataResp resultSetMetadata
  2: optional TFetchResultsResp resultSet
}

struct TExecuteStatementReq {
  1: required TSessionHandle sessionHandle
  2: required string statement
  3: optional TSparkGetDirectResults getDirectResults
  4: optional bool canReadArrowResult
  5: optional bool canDownloadResult
  6: optional bool canDecompressLZ4Result
}

struct TExecuteStatementResp {
  1: required TStatus status
  2: optional TOperationHandle operationHandle
  3: optional TSparkDirectResults directResults
}

struct TGetResultSetMetadataReq {
  1: required TOperationHandle operationHandle
}

struct TCloseOperationReq {
  1: required TOperationHandle operationHandle
}

struct TCloseOperationResp {
  1: required TStatus status
}

service TCLIService {
  TOpenSessionResp OpenSession(1: TOpenSessionReq req);
  TCloseSessionResp CloseSession(1: TCloseSessionReq req);
  TExecuteStatementResp ExecuteStatement(1: TExecuteStatementReq req);
  TGetResultSetMetadataResp GetResultSetMetadata(1: TGetResultSetMetadataReq req);
  TFetchResultsResp FetchResults(1: TFetchResultsReq req);
  TCloseOperationResp CloseOperation(1: TCloseOperationReq req);
}
