/*
 * Passes every reservation query, unlock and release call, whether by instance or by string key,
 * straight to the injected LicensingReservations and adds no logic of its own. A static int array
 * is created with one element when the class loads if none is set, and it is reached through the
 * static accessors.
 */
package com.tellenix.glservice.outgoing;

import com.tellenix.glservice.interfaces.licensing.LicensingReservationLocking;
import com.tellenix.glservice.interfaces.licensing.LicensingReservations;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import org.springframework.beans.factory.annotation.Autowired;

public class LicensingReservationLockingBean implements LicensingReservationLocking {

    @Autowired
    private LicensingReservations licReservations;
    private static int[] state;

    static {
        if (getState() == null) {
            setState(new int[1]);
        }
    }
    
    public boolean isReservationHeld(GlsServerInstance serverInstance){
        return licReservations.isReservationHeld(serverInstance);
    }
    
    public boolean hasPendingReservation(GlsServerInstance serverInstance){
        return licReservations.hasPendingReservation(serverInstance);
    }
        
    @Override
    public void unlockReservation(GlsServerInstance serverInstance){
        licReservations.unlockReservation(serverInstance);
    }
    
    public boolean isReservationHeldById(String key){
        return licReservations.isReservationHeldById(key);
    }
    
    public boolean hasPendingReservationById(String key){
        return licReservations.hasPendingReservationById(key);
    }
    
    /**
     * Release by key mirrors releaseReservation below, for callers that hold only the instance
     * key.
     */
    public void releaseReservationById(String key){
        licReservations.releaseReservationById(key);
    }
    
    public void releaseReservation(GlsServerInstance instance){
        licReservations.releaseReservation(instance);
    }

    public static void setState(int[] state) {
        LicensingReservationLockingBean.state = state;
    }

    public static int[] getState() {
        return state;
    }
}
