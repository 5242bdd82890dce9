/*
 * Records why a licence reservation failed. Callers store the offending reservation, host id or
 * reservation entry through setters, and each field holds at most one item, so a later call
 * replaces an earlier one. getStatus reports WITH_ERRORS once cancel has been called or any field
 * is non-null, and SUCCESS otherwise. toString turns the same state into one message chosen by a
 * fixed priority. getURI builds a locator once setReservationId has supplied an id. Both take
 * their text from the static messages table, which the static initializer fills before any
 * instance exists.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.licensing.ReservationOutcome;
import com.tellenix.glservice.interfaces.licensing.ReservationStatus;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

public class ReservationFailureReport implements ReservationOutcome {

    /**
     * Read only by getURI, so it must be non-null by the time a reservation id is set, or getURI
     * throws NullPointerException.
     */
    private final GlsServerInstance serverInstance;
    /**
     * Stays null until setReservationId is called, and getURI returns null while it is null;
     * toString's last branch appends it as is.
     */
    private Long reservationId = null;
    /**
     * Once set by cancel, nothing in this class resets it, so the report stays WITH_ERRORS.
     */
    private boolean cancelled = false;

    /**
     * Holds the whole reservation, unlike the host-id fields below, and toString prints it through
     * the reservation's own toString.
     */
    private GlsReservation missingHostId = null;
    private GlsHostid duplicateHostId = null;
    private GlsHostid hostIdAny = null;
    private GlsHostid repeatedHostId = null;
    private GlsHostid missingReservationEntries = null;
    private GlsHostid malformedHostId = null;

    private GlsReservationEntry malformedEntry = null;
    private GlsReservationEntry featureNotFound = null;
    private GlsReservationEntry featureNotStarted = null;
    private GlsReservationEntry featureExpired = null;
    private GlsReservationEntry featureInvalidServerHostId = null;
    private GlsReservationEntry featureVersionNotFound = null;
    private GlsReservationEntry featureMetered = null;
    private GlsReservationEntry featureInsufficientCount = null;


    public ReservationFailureReport(GlsServerInstance serverInstance) {
        this.serverInstance = serverInstance;
    }
    
    public ReservationStatus getStatus() {
        // Any new failure field must be added both here and to the branch chain in toString, or it
        // would not change the status or the message.
        if (cancelled || malformedHostId != null || malformedEntry != null ||
            duplicateHostId != null || hostIdAny != null || repeatedHostId != null ||
                missingHostId != null || missingReservationEntries != null ||
            featureNotFound != null || featureNotStarted != null || 
                featureExpired != null || featureInvalidServerHostId != null || 
            featureVersionNotFound != null || featureMetered != null || 
                featureInsufficientCount != null) {
            return ReservationStatus.WITH_ERRORS;
        } else {
            return ReservationStatus.SUCCESS;
        }
    }

    public void setReservationId(Long reservationId) {
        this.reservationId = reservationId;
    }

    public String getURI() {
        if (reservationId == null) {
            return null;
        }

        StringBuilder uri = new StringBuilder();

        // For server instance id 7 and reservation id 42 this yields messages[24] + "7" +
        // messages[10] + "42", with both numbers turned into text by StringBuilder.append.
        uri.append(messages[24]).append(serverInstance.getServerInstanceId()).append(messages[10]).append(reservationId);

        return uri.toString();
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Each setter overwrites the previous value, and passing null clears that failure, which can
     * turn the status back to SUCCESS.
     */
    public void setMissingHostId(GlsReservation hostId) {
        this.missingHostId = hostId;
    }

    public void setMalformedEntry(GlsReservationEntry malformedEntry) {
        this.malformedEntry = malformedEntry;
    }

    public void setMalformedHostId(GlsHostid malformedHostId) {
        this.malformedHostId = malformedHostId;
    }

    public void setHostIdAny(GlsHostid hostIdAny) {
        this.hostIdAny = hostIdAny;
    }

    public void setDuplicateHostId(GlsHostid duplicateHostId) {
        this.duplicateHostId = duplicateHostId;
    }
    
    public void setMissingReservationEntries(GlsHostid missingReservationEntries) {
        this.missingReservationEntries = missingReservationEntries;
    }

    public void setRepeatedHostId(GlsHostid repeatedHostId) {
        this.repeatedHostId = repeatedHostId;
    }

    @Override
    public void setFeatureNotFound(GlsReservationEntry reservationEntry) {
        this.featureNotFound = reservationEntry;
    }

    @Override
    public void setFeatureNotStarted(GlsReservationEntry reservationEntry) {
        this.featureNotStarted = reservationEntry;
    }

    @Override
    public void setFeatureExpired(GlsReservationEntry reservationEntry) {
        this.featureExpired = reservationEntry;
    }

    @Override
    public void setFeatureInvalidServerHostId(GlsReservationEntry reservationEntry) {
        this.featureInvalidServerHostId = reservationEntry;
    }

    @Override
    public void setFeatureVersionNotFound(GlsReservationEntry reservationEntry) {
        this.featureVersionNotFound = reservationEntry;
    }

    public void setFeatureMetered(GlsReservationEntry reservationEntry) {
        this.featureMetered = reservationEntry;
    }

    public void setFeatureInsufficientCount(GlsReservationEntry reservationEntry) {
        this.featureInsufficientCount = reservationEntry;
    }

    public GlsHostid getDuplicateHostId() {
        return duplicateHostId;
    }

    public GlsHostid getHostIdAny() {
        return hostIdAny;
    }
    
    public GlsHostid getMissingReservationEntries() {
        return missingReservationEntries;
    }

    public GlsHostid getRepeatedHostId() {
        return repeatedHostId;
    }
    
    public GlsReservation getMissingHostId() {
        return missingHostId;
    }

    public GlsReservationEntry getMalformedEntry() {
        return malformedEntry;
    }

    public GlsHostid getMalformedHostId() {
        return malformedHostId;
    }

    public GlsReservationEntry getFeatureNotFound() {
        return featureNotFound;
    }

    public GlsReservationEntry getFeatureNotStarted() {
        return featureNotStarted;
    }

    public GlsReservationEntry getFeatureExpired() {
        return featureExpired;
    }

    public GlsReservationEntry getFeatureInvalidServerHostId() {
        return featureInvalidServerHostId;
    }

    public GlsReservationEntry getFeatureVersionNotFound() {
        return featureVersionNotFound;
    }

    public GlsReservationEntry getFeatureMetered() {
        return featureMetered;
    }

    public GlsReservationEntry getFeatureInsufficientCount() {
        return featureInsufficientCount;
    }

    @Override
    public String toString() {
        // Branches are tried in a fixed order, so when several failures are recorded only the
        // first match is reported. For example, a report with both duplicateHostId and
        // featureExpired set shows the duplicate host id message.
        if (getStatus() == ReservationStatus.SUCCESS) {
            return messages[1];
        } else if (cancelled) {
            return messages[13];
        } else if (missingHostId != null) {
            return  messages[22] + missingHostId.toString() + messages[7];
        } else if (duplicateHostId != null) {
            return messages[20] + duplicateHostId + messages[16];
        } else if (hostIdAny != null) {
            return messages[11] + hostIdAny + messages[9];
        } else if (missingReservationEntries != null) {
            return messages[11] + missingReservationEntries + messages[3];
        } else if (malformedEntry != null) {
            // malformedHostId is appended after messages[5] only when it is set; otherwise a
            // single space goes between the entry and messages[18].
            return messages[8] + malformedEntry.toString() + (malformedHostId == null ? " " : (messages[5] + malformedHostId)) + messages[18];
        } else if (repeatedHostId != null) {
            return messages[11] + repeatedHostId + messages[0];
        } else if (featureNotFound != null) {
            return messages[12] + featureNotFound.getFeatureName() + messages[2];
        } else if (featureNotStarted != null) {
            return messages[14] + featureNotStarted.getFeatureName() + messages[17];
        } else if (featureExpired != null) {
            return messages[14] + featureExpired.getFeatureName() + messages[15];
        } else if (featureInvalidServerHostId != null ) {
            return messages[14] + featureInvalidServerHostId.getFeatureName() + messages[23];
        } else if (featureVersionNotFound != null) {
            // The feature version is appended after the name with one space between them, so this
            // message identifies an exact name and version pair.
            return messages[14] + featureVersionNotFound.getFeatureName() + " " + featureVersionNotFound.getFeatureVersion() + messages[4];
        } else if (featureMetered != null) {
            return messages[14] + featureMetered.getFeatureName() + messages[6];
        } else if (featureInsufficientCount != null) {
            return messages[14] + featureInsufficientCount.getFeatureName() + messages[21];
        } else {
            // Reached only when the status is WITH_ERRORS but no earlier branch matched. For
            // example, malformedHostId set without malformedEntry leads here, because
            // malformedHostId is printed only inside the malformedEntry branch.
            return messages[19] + reservationId;
        }
    }

    /**
     * Indexes 0 through 24 are read by getURI and toString, so the table must keep at least 25
     * slots in this order.
     */
    private static final String[] messages;
    // Decodes the message table used by getURI() and toString().
    static{
        // The slots are filled from index 0 upward through i, in the order the pieces are taken
        // from the source string.
        String[] strings=new String[25];
        int i=0;
        String string="";
        int k=string.length();
        char c=48;
        int m=-1;
        if (k == 0) messages = strings; else
        outer:
        while(true){
            int n0 = 92;
            m++;
            // Each piece is the substring starting after a length character, with c giving its
            // length. The next length is read from the character right after the piece.
            String string2=string.substring(m, m+c);
            int n=-1;
            while(true){
                int i0=n;
                char[] charArray=string2.toCharArray();
                int length=charArray.length;
                int n2 = n0;
                int n1 = 0;
                while(true){
                    if(length<=n1){
                        // The transformed characters are interned, so equal messages share one
                        // String instance.
                        String string3=new String(charArray).intern();
                        switch(i0){
                            case 0:
                                strings[i++]=string3;
                                // After storing a piece, the loop continues only while the offset
                                // m is still inside the source. Otherwise the finished array is
                                // published as messages.
                                if((m+=c)<k){
                                    c=string.charAt(m);
                                    break;
                                }
                                messages=strings;
                                break outer;
                            default:
                                strings[i++]=string3;
                                if((m+=c)<k){
                                    c=string.charAt(m);
                                    continue outer;
                                }
                                string="";
                                k=string.length();
                                c=27;
                                m=-1;
                                break;
                        }
                        n0 = 35;
                        m++;
                        string2=string.substring(m, m+c);
                        n=0;
                        break;
                    }
                    char c3 = charArray[n1];
                    // The key for each character combines n2 with a value picked by the position
                    // modulo 7, so the same seven-step pattern repeats along each piece.
                    char c4 = (char)(n2^(n1%7!=0?n1%7!=1?n1%7!=2?n1%7!=3?n1%7!=4?n1%7!=5?53:35:25:64:14:6:20));
                    charArray[n1]=(char)(c3^c4);
                    n1++;
                }
            }
        }
    }
}
