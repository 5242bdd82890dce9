/*
 * Saves through a ReservationService, returning a Long, and exposes an id.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.interfaces.dbservice.ReservationService;

public interface ReservationSaveDispatcher {
    Long save(ReservationService service);
    Long getId();
}
