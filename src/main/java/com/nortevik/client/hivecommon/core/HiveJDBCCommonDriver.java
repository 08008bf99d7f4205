/*
 * Base of the process's driver: constructing any subclass stores it in DSIDriverSingleton, where
 * clients look it up to learn whether Arrow results are supported and to make result buffers.
 * Subclasses supply the buffer, the client factory and the feature flag cache; getProperty reloads
 * driver.properties from this package on every call.
 */
package com.nortevik.client.hivecommon.core;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.core.interfaces.IDriver;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.IHiveClientFactory;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.MessageSource;
import com.nortevik.client.support.Pair;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The driver of the HiveServer2 protocol; the flavours below it choose the result buffers and the
 * client factory. Making a driver registers it as the driver of this process.
 */
public abstract class HiveJDBCCommonDriver implements IDriver
{
    /**
     * One shared message source that clients use to word their errors.
     */
    public static final MessageSource s_HiveMessages =
        new MessageSource("com.nortevik.client.hivecommon.messages");

    protected HiveJDBCCommonDriver() throws ErrorException
    {
        // Registration overwrites any earlier driver, so the most recently made driver is the one
        // clients use.
        DSIDriverSingleton.setInstance(this);
    }

    public boolean supportsArrowSerialization()
    {
        // Off by default, which makes executions ask for column based results; subclasses may
        // override it to ask for Arrow.
        return false;
    }

    public abstract HiveServer2BaseBuffer createArrowBuffer(
        ILogger log, List<TColumnDesc> columns, boolean mapExactPrecision, HiveJDBCSettings settings)
        throws ErrorException;

    public abstract IHiveClientFactory getClientFactory();

    public abstract ConcurrentHashMap<String, Pair<Long, Boolean>> getDriverFeatureFlagCache();

    /** The common driver class, whose package holds the driver's properties. */
    protected Class<?> getHiveCommonDriverClass()
    {
        return HiveJDBCCommonDriver.class;
    }

    /** The driver's properties; DSI_DRIVER_VERSION is the one known, read from driver.properties. */
    @Override
    public Variant getProperty(int key) throws ErrorException
    {
        Properties properties = new Properties();
        try (InputStream in = getHiveCommonDriverClass().getResourceAsStream("driver.properties"))
        {
            properties.load(in);
        }
        catch (IOException e)
        {
            // A read failure is reported as an unknown property with the key, the same as an
            // unsupported key.
            throw s_HiveMessages.createGeneralException("UNKNOWN_PROPERTY", String.valueOf(key));
        }
        // Only key 5, DSI_DRIVER_VERSION, maps to an entry, the version one; any other key, or a
        // file without that entry, throws.
        String value = (DSI_DRIVER_VERSION == key) ? properties.getProperty("version") : null;
        if (null == value)
        {
            throw s_HiveMessages.createGeneralException("UNKNOWN_PROPERTY", String.valueOf(key));
        }
        return new Variant(value);
    }

    @Override
    public Locale getLocale()
    {
        return Locale.getDefault();
    }
}
