package com.tellenix.lm.binary;

/**
 * A {@code CLIENT_SYNC} struct of a sync message seen as a device: the same data as
 * {@link ClientSync}, under the device naming of {@link SyncMessageRecord#getDevices()}.
 */
public class DeviceSync extends ClientSync {

    /**
     * Wraps a {@code CLIENT_SYNC} struct; both read and write the same values.
     *
     * @param map the struct
     */
    protected DeviceSync(Record.PropertyMap map) {
        super(map);
    }
}
