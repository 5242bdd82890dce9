/*
 * Produces sync-message builders already marked as server-side, and holds a static string array
 * that other builders read to choose a branch. Any call to getState runs the static block first,
 * so the array starts as a one-element array.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.binarybuilders.SyncMessageBuilder;
import com.tellenix.glservice.binarybuilders.SyncMessageBuilderBean;
import com.tellenix.lm.signer.Signer;

/**
 * Implementation of the {@link SyncMessageBuilderBean}.
 */
public class SyncMessageBuilderFactoryImpl implements SyncMessageBuilderBean {
    
    private static String[] state;
    
    public static void setState(String[] state) {
        SyncMessageBuilderFactoryImpl.state = state;
    }

    public static String[] getState() {
        return state;
    }
    static {
        if (getState() == null)
            setState(new String[1]);
    }

    @Override
    public SyncMessageBuilder createBuilder(Signer signer, String vendor) {
        return new SyncMessageBuilderImpl(signer, vendor).setServer(true);
    }
}
