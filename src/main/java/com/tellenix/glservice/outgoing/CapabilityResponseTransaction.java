/*
 * Validates a capability response from the back office and applies it to a server instance inside
 * a licensing transaction. processCapabilityResponse checks whether the instance has a reservation
 * time; if it does, the reservation must be held, and the lock is released in a finally block; if
 * not, the response is processed with no lock check. Either path runs createCapResponse, which
 * rejects error and wrong-type messages, checks the envelope signature, loads the response, fills
 * the caller's status list, revalidates reservations and persists through an EntitySaver.
 * updateLastTimeConnectedToBO separately records when the back office was last reached.
 */
package com.tellenix.glservice.outgoing;

import com.tellenix.glservice.db.EntitySaver;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.exceptions.ServiceBusyException;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.licensing.LicensingReservationLocking;
import com.tellenix.glservice.interfaces.licensing.LicensingReservations;
import com.tellenix.glservice.interfaces.licensing.ResponseLoader;
import com.tellenix.glservice.interfaces.PartitionService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceCapabilityData;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.ErrorRecord;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.binary.StatusList;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerFactory;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Process the capability response received from the back office.
 * 
 */
public class CapabilityResponseTransaction {
    private static final FormatLogger log = FormatLogger.getLogger(CapabilityResponseTransaction.class);

    @Autowired
    private DbService dbService;
    @Autowired
    private ReservationService rService;
    @Autowired
    private ResponseLoader loader;
    @Autowired
    private LicensingReservations licReservations;
    /**
     * Set through the setter below rather than by field injection, and handed to every EntitySaver
     * that createCapResponse builds.
     */
    private PartitionService partitioningService; 
    /**
     * Used here only to unlock after a reservation-guarded run; the held-reservation check itself
     * goes through licReservations.
     */
    @Autowired
    @Qualifier("reslock")
    private LicensingReservationLocking licReservationLocker;
        
    @Autowired
    public void setPartitioningService(PartitionService partitioningService) {
        this.partitioningService = partitioningService;
    }
    
    /**
     * Returns whether the response asks for a confirmation request, and refills statusList with
     * the response's statuses. Throws ServiceBusyException when the instance has a reservation
     * that is not currently held.
     */
    @LicensingTransaction
    public boolean processCapabilityResponse(GlsServerInstance serverInstance, Record.PropertyMap response,
        StatusList statusList) throws FlxException
    {
        Stopwatch watch;
        
        // A last reservation time of 0 is treated as having no reservation, so no lock is checked
        // or released.
        if (serverInstance.getLastReservationTime() != 0) {
            // Only check for reservation lock if it has a reservation, otherwise it can be ignored.
            try {
                if (licReservations.isReservationHeld(serverInstance)) {
                    watch = Stopwatch.createStarted();
                    boolean conConfirmation = createCapResponse(serverInstance, response, statusList);
                    log.structLicensing(messages[2], messages[4], watch.elapsed(TimeUnit.MILLISECONDS));
                    return conConfirmation; 
                }
                else {
                    throw new ServiceBusyException(messages[8]);
                }
            } finally {
                // Runs on every exit from the try, including the busy exception and any
                // FlxException from createCapResponse, so the reservation lock is released even
                // when processing fails.
                licReservationLocker.unlockReservation(serverInstance);
            }
        }
        else {
            // Same processing as the reserved path, timed and logged under different message keys.
            watch = Stopwatch.createStarted();
            boolean conConfirmation = createCapResponse(serverInstance, response, statusList);
            log.structLicensing(messages[10], messages[1], watch.elapsed(TimeUnit.MILLISECONDS));
            return conConfirmation;
        }
    }

    /**
     * Returns the saved instance when capability data exists, otherwise the same instance
     * unchanged and unsaved.
     */
    @LicensingTransaction
    public GlsServerInstance updateLastTimeConnectedToBO(GlsServerInstance serverInstance){
        GlsServerInstanceCapabilityData data = serverInstance.getCapabilityData();
        if (data != null) {
            // The timestamp comes from the database service rather than the local clock.
            data.setLastBackOfficeConnection(dbService.getCurrentTimestamp());
            
            log.trace(messages[3] + data.getLastBackOfficeConnection().toDate());
            return dbService.saveServerInstance(serverInstance);
        }
        else {
            return serverInstance;
        }
    }

    private boolean createCapResponse(GlsServerInstance gls, Record.PropertyMap pmap, StatusList statusList)
    throws FlxException {        
        // A fresh saver per call gathers the entities written during this response and is flushed
        // at the end.
        EntitySaver saver = new EntitySaver(dbService, rService, partitioningService);
        // Cleared before any check can throw, so on failure the caller's list holds no statuses
        // from an earlier response.
        statusList.clear();
        // An error message from the back office becomes an FlxException carrying the ErrorRecord's
        // messages.
        if(pmap.isMessageType(SharedConstants.PropMessageType.ERROR)){
            ErrorRecord errorRecord = new ErrorRecord( pmap );
            throw new FlxException(messages[5], new Object[]{ errorRecord.getMessages() } );
        }
        // Any other non-capability message type is rejected, with that type passed as the message
        // argument.
        if(!pmap.isMessageType(SharedConstants.PropMessageType.CAPABILITY_RESPONSE)){
            throw new FlxException(messages[6]
                                               ,pmap.getMessageType());
        }
        // The guard avoids pretty-printing the whole property map when trace logging is off.
        if( log.isTraceEnabled() ){
            log.fmtTrace(messages[9], pmap.toString( Record.PrintMode.PRETTY ) );
        }
        // The signer is chosen per instance for back-office signatures and is used both to verify
        // the envelope and by the loader.
        Signer signer = dbService.getSignerFactory(gls).getSigner(SignerFactory.SignatureType.BACK_OFFICE);
        CapabilityResponseRecord capResponse = new CapabilityResponseRecord(pmap, signer, null);
        // An invalid envelope signature aborts before anything is loaded or saved.
        if( ! capResponse.isEnvelopeSignatureValid() ) {
            throw new FlxException(messages[0]);
        }   
        
        LogFormatter.logResponse(log, capResponse);
        
        Timestamp timeStamp = dbService.getCurrentTimestamp();
        // The loader may return a different instance object, so gls is reassigned and every later
        // step works on the loaded one.
        gls =  loader.loadResponse( gls, capResponse, signer, 
                                    new Timestamp(timeStamp.getMilliseconds(), SharedConstants.PropTimeUnits.MILLISECONDS),
                                    loader.defaultOutcome() );
        
        statusList.addAll( capResponse.getStatusList().getAll()  );
        // Read from the response before reservations are validated and entities saved.
        boolean conConfirmation =  capResponse.isConfirmationRequestNeeded();
        // Checked on the loaded instance, so reservation validation follows the reservation time
        // the response just applied.
        if (gls.getLastReservationTime() != 0) {
            licReservations.validateReservations(gls, messages[7], saver);
        }
        // The instance is handed to the saver first, and the no-argument save runs after it; the
        // saver was also passed to validateReservations above.
        saver.save(gls);
        saver.save();
        return conConfirmation;      
    }
    
    /**
     * Filled once by the static initializer below and read by fixed index for log and exception
     * text.
     */
    private static final String[] messages;

    // Decodes the string table.
    static {
        // Builds the table by cutting the encoded text into chunks, where the character just after
        // a chunk gives the next chunk's length. It XORs each character with seed ^ mask, choosing
        // the mask by pos % 7; for example, pos 9 gives 9 % 7 = 2 and the third mask. The decoded
        // strings are interned into the table in order, and a second source with its own seed and
        // start length is read once the first is used up.
        String[] table = new String[11];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0017';
        int offset = -1;
        outer:
        while (true) {
            int seed = 30;
            offset++;
            // Stops once the next chunk would run past the end, keeping whatever entries were
            // decoded so far.
            if (offset + chunkLength > encodedLength) { messages = table; break; }
            String chunk = encoded.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                while (true) {
                    if (charCount <= pos) {
                        String decoded = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                table[count++] = decoded;
                                // In the second stage the next length is read and the inner loop
                                // restarts with the same seed.
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    break;
                                }
                                messages = table;
                                break outer;
                            default:
                                table[count++] = decoded;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    continue outer;
                                }
                                // The first source is finished, so the loop switches to the second
                                // source, restarting from offset -1 with a new length and seed.
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = '\u0016';
                                offset = -1;
                                break;
                        }
                        seed = 64;
                        offset++;
                        chunk = encoded.substring(offset, offset + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 99;
                            break;
                        case 1:
                            mask = 62;
                            break;
                        case 2:
                            mask = 16;
                            break;
                        case 3:
                            mask = 23;
                            break;
                        case 4:
                            mask = 86;
                            break;
                        case 5:
                            mask = 33;
                            break;
                        default:
                            mask = 57;
                            break;
                    }
                    // XOR with the same key restores a character, so one operation serves to
                    // decode it.
                    chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
                    pos++;
                }
            }
        }
    }
    
}
