/*
 * Loads a client identity file, lets callers change settings in it, and writes the result to a new
 * file. The constructor reads the whole file, checks through PublisherIdentityRecord that it is a
 * client identity with a non-empty key, and keeps the parsed record. Each setter either sets a
 * flag on that record directly or collects device id settings in a ConfigSetting.
 * updateIdentityData must come last: it stores the generated configuration on the record and
 * writes that record, as the only one, to the output file.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.constants.Constants.DeviceIdType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The adaptor for IdentityUpdateUtilAdaptor utility.
 */
public class IdentityUpdateUtilAdaptor extends Record {
    public IdentityUpdateUtilAdaptor (String identityFileName, String outputFileName) throws FlxException, IOException {
        identityFile = identityFileName;
        outputFile = outputFileName;

        // The bytes are parsed twice: first by PublisherIdentityRecord to check the identity type,
        // then by this Record's parseOne to get the property map that is later changed and
        // written.
        byte[] identity = readFile( new File(identityFile) );
        PublisherIdentityRecord pubRec = new PublisherIdentityRecord();
        pubRec.parseAll(identity);
        if (pubRec.getObfuscatedPublicKey() == null ||
                pubRec.getObfuscatedPublicKey().length == 0 ||
                pubRec.getIdentityType() !=  PublisherIdentityRecord.IdentityType.Client) {
            throw new FlxException("Identity file is invalid. Only client identities are accepted.");
        }

        identityRecord = parseOne(new ByteArrayInputStream(identity));
        if (identityRecord == null) {
            throw new FlxException("Identity file is not recognized. Possibly corrupted.");
        }
    }

    private static byte[] readFile (File file) throws IOException {
        RandomAccessFile raFile = null;
        try {
            raFile = new RandomAccessFile( file, "r" );
            // The length is cast to int, so the whole file must fit in one byte array.
            byte [] data = new byte[(int)raFile.length()];
            raFile.readFully(data);
            return data;
        }
        finally {
            // Closing in finally releases the file even when reading throws, and closeQuietly
            // drops close errors so they cannot replace the read result or its exception.
            closeQuietly( raFile );
        }
    }

    private static void closeQuietly( RandomAccessFile raf ) {
        try{
            if( raf != null ) {
                raf.close();
            }
        }
        catch( Exception ex ) {
            // close failures are ignored
        }
    }

    public void setResponseReplayFlag () {
        identityRecord.setIntValue(PropName.ALLOW_CURRENT_RESPONSE_REPLAY, 1);
    }

    /**
     * Maps the lower-case names that callers pass to device id types. Lookups are exact, so a name
     * such as "MAC" is unknown.
     */
    private static final Map<String, DeviceIdType> deviceTypesByName = new HashMap<>();
    static {
        deviceTypesByName.put("mac", DeviceIdType.MAC);
        deviceTypesByName.put("mac_ecmc", DeviceIdType.MAC_ECMC);
        deviceTypesByName.put("container_id", DeviceIdType.CONTAINER_ID);
        deviceTypesByName.put("vmuuid", DeviceIdType.VMUUID);
        deviceTypesByName.put("flexid9", DeviceIdType.FLEXID9);
        deviceTypesByName.put("flexid10", DeviceIdType.FLEXID10);
        deviceTypesByName.put("ipv4", DeviceIdType.IPV4);
        deviceTypesByName.put("ipv6", DeviceIdType.IPV6);
        deviceTypesByName.put("ip_all", DeviceIdType.IP_ALL);
        deviceTypesByName.put("user", DeviceIdType.USER);
        deviceTypesByName.put("all", DeviceIdType.ALL);
    }
    /**
     * This list is built from the map's keys, so its order is HashMap iteration order, not the
     * order of the put calls.
     */
    public static final List<String> supportedTypes = new ArrayList<>(deviceTypesByName.keySet());

    private ArrayList<DeviceIdType> toDeviceTypes(final ArrayList<String> deviceTypeNames) throws FlxException {
        // Duplicates are removed while first-seen order is kept, so [ipv4, mac, ipv4] gives [IPV4,
        // MAC]. Any unknown name fails the whole call, and nothing is returned.
        final Set<String> uniqueTypeNames = new LinkedHashSet<>(deviceTypeNames);

        final ArrayList<DeviceIdType> deviceTypes = new ArrayList<>();
        for(final String name : uniqueTypeNames) {
        final DeviceIdType type = deviceTypesByName.get(name);
            if( type == null ) {
                throw new FlxException("Unknown device type.");
            }
            deviceTypes.add(type);
        }
        return deviceTypes;
    }

    public void setRestrictedDeviceIdTypes (final ArrayList<String> names) throws FlxException {
        // These settings reach the identity only when updateIdentityData runs.
        config.setRestrictedDeviceIdTypes(toDeviceTypes(names));
    }

    public void setCachedDeviceIdTypes (final ArrayList<String> names) throws FlxException {
        config.setCachedDeviceIdTypes(toDeviceTypes(names));
    }
    public void setCachingDuration (long millis) throws FlxException {
        config.setCachedDuration(millis);
    }

    public void updateIdentityData () throws FlxException, IOException {
        final byte [] xtConfig = config.generateBinaryConfig();
        // An empty configuration leaves any existing XT_CONFIGURATION value on the record
        // unchanged.
        if (xtConfig.length != 0) {
            identityRecord.setBinaryValue(PropName.XT_CONFIGURATION, xtConfig);
        }

        OutputStream os = null;
        try{
            // Clearing first means the output holds this single record, even when the method is
            // called more than once.
            clearRecords();
            addRecord(identityRecord);
            os = new FileOutputStream(outputFile);
            write(os);
        }
        finally{
            if( os != null ) {
                os.close();
            }
        }
    }

    @Deprecated
    public void updateResponseReplayFlag (String identityFileName, String outputFileName) throws FlxException, IOException {
        final IdentityUpdateUtilAdaptor idUtil = new IdentityUpdateUtilAdaptor(identityFileName, outputFileName);
        idUtil.setResponseReplayFlag();
        idUtil.updateIdentityData();
    }

    private String identityFile, outputFile;
    private PropertyMap identityRecord;
    private ConfigSetting config = new ConfigSetting();

}
