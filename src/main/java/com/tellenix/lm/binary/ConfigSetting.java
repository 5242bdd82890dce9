/*
 * Encodes and decodes a compact binary configuration of device-ID-type restrictions, cached
 * device-ID types and a cache duration, each written as a sequence of varints. Values given to the
 * setters feed only generateBinaryConfig, while the getters return only what the byte-array
 * constructor parsed, so the two sides never share data within one instance. A setting appears on
 * the wire as a type tag followed by its payload.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.constants.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConfigSetting {


    /**
     * Outbound values, written by generateBinaryConfig; the parsed* fields below hold decoded
     * input instead.
     */
    private ArrayList<Constants.DeviceIdType> restrictedDeviceIds;
    private ArrayList<Constants.DeviceIdType> cachedDeviceIds;
    private long cachedDuration;
    private ArrayList<Constants.DeviceIdType> parsedRestrictedDeviceIds;
    private ArrayList<Constants.DeviceIdType> parsedCachedDeviceIds;
    private long parsedCachedDuration;
    private ByteArrayOutputStream configBuffer;

    /**
     * Lets a duration of 0 still be emitted once it is set explicitly, since cachedDuration alone
     * cannot tell unset from zero.
     */
    private boolean cachedDurationSet = false;

    public ConfigSetting() {
        restrictedDeviceIds = new ArrayList<>();
        cachedDeviceIds = new ArrayList<>();
        cachedDuration = 0;

        parsedRestrictedDeviceIds = new ArrayList<>();
        parsedCachedDeviceIds = new ArrayList<>();
        parsedCachedDuration = 0;

        configBuffer = new ByteArrayOutputStream();
    }

    /**
     * Parsing runs last, after every field is initialised, so a FlxException from bad data leaves
     * no half-built object for callers.
     */
    public ConfigSetting(byte[] binConfig) throws FlxException {
        restrictedDeviceIds = new ArrayList<>();
        cachedDeviceIds = new ArrayList<>();
        cachedDuration = 0;

        parsedRestrictedDeviceIds = new ArrayList<>();
        parsedCachedDeviceIds = new ArrayList<>();
        parsedCachedDuration = 0;

        configBuffer = new ByteArrayOutputStream();

        parseBinaryConfig(binConfig);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show up in
     * generated output; null leaves the current list in place.
     */
    public void setRestrictedDeviceIdTypes(ArrayList<Constants.DeviceIdType> deviceIds) {
        if (deviceIds != null) {
            this.restrictedDeviceIds = deviceIds;
        }
    }

    public void setCachedDeviceIdTypes(ArrayList<Constants.DeviceIdType> deviceIds) {
        if (deviceIds != null) {
            this.cachedDeviceIds = deviceIds;
        }
    }

    /**
     * Accepts 0 to 0xFFFFFFFF inclusive, the unsigned 32-bit range.
     */
    public void setCachedDuration(long cachedDuration) throws FlxException {
        if (cachedDuration < 0 || cachedDuration > 0xFFFFFFFFL) {
            throw new FlxException("Invalid duration. Supported values are 0 to 2^32");
        }

        this.cachedDuration = cachedDuration;
        cachedDurationSet = true;
    }

    /**
     * Returns decoded values only; the list is empty unless parsed input contained this setting.
     */
    public ArrayList<Constants.DeviceIdType> getRestrictedDeviceIdTypes() {
        return parsedRestrictedDeviceIds;
    }

    public ArrayList<Constants.DeviceIdType> getCachedDeviceIdType() {
        return parsedCachedDeviceIds;
    }

    /**
     * A parsed value outside the unsigned 32-bit range is reported as 0.
     */
    public long getCachedDuration() {
        if (parsedCachedDuration < 0 || parsedCachedDuration > 0xFFFFFFFFL) {
            return 0;
        }
        return parsedCachedDuration;
    }

    public byte[] generateBinaryConfig() throws IOException, FlxException {
        // Clearing the shared buffer stops repeated calls from appending to earlier output.
        configBuffer.reset();
        // Empty lists are omitted entirely; one restricted type plus a set duration gives five
        // varints: tag, 1, type id, tag, duration.
        if (restrictedDeviceIds.size() > 0) {
            VarIntCodec.writeVarInt(configBuffer, Constants.SettingType.RESTRICT_DEVICE_ID.getId());
            VarIntCodec.writeVarInt(configBuffer, restrictedDeviceIds.size());
            for (Constants.DeviceIdType type : restrictedDeviceIds) {
                VarIntCodec.writeVarInt(configBuffer, type.getId());
            }
        }

        if (cachedDeviceIds.size() > 0) {
            VarIntCodec.writeVarInt(configBuffer, Constants.SettingType.CACHE_DEVICE_ID.getId());
            VarIntCodec.writeVarInt(configBuffer, cachedDeviceIds.size());
            for (Constants.DeviceIdType type : cachedDeviceIds) {
                VarIntCodec.writeVarInt(configBuffer, type.getId());
            }
        }

        if (cachedDurationSet) {
            VarIntCodec.writeVarInt(configBuffer, Constants.SettingType.CACHE_DURATION.getId());
            VarIntCodec.writeVarInt(configBuffer, cachedDuration);
        }

        return configBuffer.toByteArray();
    }

    /**
     * Reads a count varint and then that many type ids; one unknown id aborts the whole parse.
     */
    private ArrayList<Constants.DeviceIdType> readDeviceIdTypes(ByteArrayInputStream stream) throws FlxException {
        ArrayList<Constants.DeviceIdType> deviceIds = new ArrayList<>();

        long len = VarIntCodec.readVarInt(stream);
        for (long i = 0; i < len; ++i) {
            Constants.DeviceIdType deviceId = Constants.DeviceIdType.fromLongId(VarIntCodec.readVarInt(stream));
            if (deviceId == null) {
                throw new FlxException("Unknown device type.");
            }
            deviceIds.add(deviceId);
        }
        return deviceIds;
    }

    private void parseBinaryConfig(byte[] binData) throws FlxException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(binData);

        // Reads settings until input runs out; if a setting type repeats, its later value replaces
        // the earlier one.
        while (inputStream.available() > 0) {
            Constants.SettingType settingType = Constants.SettingType.fromLongId(VarIntCodec.readVarInt(inputStream));

            switch (settingType) {
                case RESTRICT_DEVICE_ID:
                    parsedRestrictedDeviceIds = readDeviceIdTypes(inputStream);
                    break;
                case CACHE_DEVICE_ID:
                    parsedCachedDeviceIds = readDeviceIdTypes(inputStream);
                    break;
                case CACHE_DURATION:
                    parsedCachedDuration = VarIntCodec.readVarInt(inputStream);
                    break;
                // Any setting type without a case here stops parsing with FlxException.
                default:
                    throw new FlxException("Unknown configuration type.");
            }
        }
    }
}
