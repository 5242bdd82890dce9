package com.tellenix.glservice.reservations;

import com.tellenix.glservice.exceptions.ErrorCodeException;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.licensing.LicensingReservations;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.licensing.interfaces.ClientReservationDetails;
import com.tellenix.glservice.licensing.interfaces.ReservationRecord;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.FlxException;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reservations of the clients of an instance: whether the instance's reservations are being
 * changed, and the reservation a client's host id holds.
 */
public class ClientReservationDetailsImplementation implements ClientReservationDetails {

    private static final FormatLogger logger = FormatLogger.getLogger(ClientReservationDetailsImplementation.class);

    private static String token;

    @Autowired
    private LicensingReservations licReservations;

    @Autowired
    private ReservationService reservationService;

    @Autowired
    private DbService dbService;

    /**
     * Looks up the reservation of the requesting host.
     */
    @Override
    public void handleRequest(GlsServerInstance clientServer, GlsRequest requestRecord) throws FlxException {
        Optional<GlsHostid> hostId = requestRecord.findHostId();
        if (hostId.isPresent()) {
            ReservationRecord record = findReservation(clientServer, hostId.get());
            logger.debug("reservation of {}: {}", hostId.get(), record);
        }
    }

    /**
     * @return true while the instance's reservations are being changed
     */
    @Override
    public boolean isReserved(GlsServerInstance clientServer) {
        return licReservations.hasPendingReservation(clientServer);
    }

    /**
     * @return the reservation of the host with the host's client, or null if the host holds none
     */
    @Override
    public ReservationRecord findReservation(GlsServerInstance clientServer, GlsHostid hostIdObj) throws ErrorCodeException {
        GlsReservation reservation = reservationService.findReservation(clientServer, hostIdObj);
        if (reservation == null) {
            return null;
        }
        return new ReservationRecord(clientServer, reservation, dbService.findClientByHostId(clientServer, hostIdObj));
    }

    public static String getToken() {
        return token;
    }
}
