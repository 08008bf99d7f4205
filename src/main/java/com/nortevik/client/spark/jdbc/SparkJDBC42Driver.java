/*
 * Extends the Spark driver so that it reports Arrow serialization support, builds Arrow-backed
 * result buffers and supplies the client factory for downloadable fetch results. It also hands out
 * the shared result file download manager, registering the caller's client on each request. The
 * feature-flag cache is a static map, so every instance of this driver reads and updates the same
 * entries.
 */
package com.nortevik.client.spark.jdbc;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.IHiveClientFactory;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.spark.arrow.ArrowBuffer;
import com.nortevik.client.spark.core.SparkJDBCDriver;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.Pair;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SparkJDBC42Driver extends SparkJDBCDriver {

  /**
   * Driver feature flag cache that maps driver feature flag string to the flag value and its last
   * updated timestamps
   */
  private final static ConcurrentHashMap<String, Pair<Long, Boolean>> m_featureFlagCache =
      new ConcurrentHashMap<String, Pair<Long, Boolean>>();

  /** Create new driver instance. */
  public SparkJDBC42Driver() throws ErrorException {}

  @Override
  public boolean supportsArrowSerialization() {
    // Always true and independent of settings, so the Arrow path is never switched off here.
    return true;
  }

  @Override
  public HiveServer2BaseBuffer createArrowBuffer(
      ILogger log,
      List<TColumnDesc> columns,
      boolean mapExactPrecision,
      HiveJDBCSettings settings)
      throws ErrorException {
    return new ArrowBuffer(log, columns, mapExactPrecision, settings);
  }

  @Override
  public IHiveClientFactory getClientFactory() {
    // A new factory object is created on every call; nothing is cached.
    return new DownloadableFetchClientFactory();
  }

  public ResultFileDownloadManager getResultFileDownloadManager(HS2Client hs2Client) {
    // The manager comes from a static accessor, and the client is registered on each call before
    // the manager is returned.
    ResultFileDownloadManager manager = ResultFileDownloadManager.getResultFileDownloadManager();
    manager.registerClient(hs2Client);

    return manager;
  }

  @Override
  protected Class<?> getHiveCommonDriverClass() {
    // Walks two levels up from the runtime class: for a plain SparkJDBC42Driver that is the
    // superclass of SparkJDBCDriver, but a subclass of this driver would shift the result one
    // level lower.
    return this.getClass().getSuperclass().getSuperclass();
  }

  @Override
  public ConcurrentHashMap<String, Pair<Long, Boolean>> getDriverFeatureFlagCache() {
    // Returns the static map itself rather than a copy, so changes made by callers are seen by
    // every instance.
    return m_featureFlagCache;
  }

}
