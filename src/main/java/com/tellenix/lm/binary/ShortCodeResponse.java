package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Short code response data.
 */
public class ShortCodeResponse extends ShortCode {

    /*
     * Signature bytes.
     */
    private byte[] signature;
    /*
     * Number of copies.
     */
    private int copies = 1;
    /**
     * Set only when copies differs from the default of 1. The copies field is encoded only when
     * this flag is set.
     */
    private boolean hasCopies;
    /*
     * Expiration date. 
     */
    private String expirationDate;
    /**
     * Mirrors whether an expiration date is set. It controls both header bit 1 and whether the
     * date field is encoded.
     */
    private boolean hasExpirationDate;
    
    /**
     * Indexed by Calendar.MONTH, which is zero-based: January is 0.
     */
    private static String[] monthNames = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };

    /**
     * Returns signature bytes.
     * 
     * @return bytes
     */

    public byte[] getSignature() {
        return signature;
    }
    /**
     * Updates signature bytes.
     * 
     * @param signature bytes
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
    /**
     * Returns expiration date.
     * 
     * @return expiration date or {@code null}
     */
    public String getExpirationDate() {
        return expirationDate;
    }
    /**
     * Updates expiration date.
     * 
     * @param expirationDate date to set
     */
    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
        hasExpirationDate = expirationDate != null;
    }
    /**
     * Returns number of copies.
     * 
     * <p>
     * Defaults to 1.
     * 
     * @return number of copies
     */
    public int getCopies() {
        return copies;
    }
    /**
     * Updates number of copies.
     * 
     * @param copies number to set
     */
    public void setCopies(int copies) {
        this.copies = copies;
        // A count of 1 is left out of the encoding, and a reader that finds no copies field keeps
        // the default of 1.
        hasCopies = copies != 1;
    }

// Support methods
    
    @Override
    protected void readFrom() throws FlxException, IOException {
        // The order mirrors writeTo. The expiration date and copies come last and are present only
        // when their header bits are set.
        readHeader();
        readSignature();
        readCommonFields();
        readTrailingFields();
        readExpirationDate();
        readCopies();
    }
    
    @Override
    protected void writeTo() throws FlxException, IOException {
        // Both checks run before any byte is written.
        if (copies < 0) {
            throw new FlxException("flxErr.shortCodeInvalidCopies", copies);
        }
        if ((signature == null) || (signature.length == 0)) {
            throw new FlxException("flxErr.shortCodeMissingSignature");
        }

        writeHeader();
        writeSignature();
        writeCommonFields();
        writeTrailingFields();
        writeExpirationDate();
        writeCopies();
    }
    
    /**
     * Reads a header.
     * 
     * @throws FlxException shortcode error
     * @throws IOException low level IO error
     */
    private void readHeader() throws FlxException, IOException {
        int firstByte = input.readByte();
        
        // Header bits: bit 3 copies present, bit 2 common flag, bit 1 expiration present, bit 0
        // low bit. Unlike the request, this header has no version bits.
        hasCopies = (firstByte & 0B1000) != 0;
        commonFlag = (firstByte & 0B0100) != 0;
        hasExpirationDate = (firstByte & 0B0010) != 0;
        lowBitFlag = (firstByte & 0B0001) != 0;
    }
    
    /**
     * Writes a header.
     * 
     * @throws IOException low level IO error
     */
    private void writeHeader() throws IOException {
        int header = 0;
        header |= hasCopies ? 0B1000 : 0;
        header |= commonFlag ? 0B0100 : 0;
        header |= hasExpirationDate ? 0B0010 : 0;
        header |= lowBitFlag ? 0B0001 : 0;
        output.writeByte(header);
    }
    
    /**
     * Reads a signature.
     * 
     * @throws IOException low level IO error
     * @throws FlxException shortcode error
     */
    private void readSignature() throws IOException, FlxException {
        // A first byte up to 127 is the length itself. A larger first byte has its top bit set and
        // holds the high 7 bits of a 15-bit length. Example: 300 arrives as 0x81 0x2C, giving
        // (0x01 << 8) | 0x2C = 300.
        int length = input.readByte();
        if (length > 127) {
            length = (length & 0x7F) << 8;
            length |= input.readByte();
        }

        signature = input.readBytes(length);
    }
    
    /**
     * Writes a signature.
     * 
     * @throws IOException low level IO error
     */
    private void writeSignature() throws IOException {
        int length = signature.length;
        if (length < 128) {
            output.writeByte(length);
        }
        else {
            // The top bit marks the two-byte form. Example: 200 is written as the short 0x80C8.
            length |= 0x8000;
            output.writeShort(length);
        }
        
        output.writeBytes(signature);
    }
    
    /**
     * Reads an expiration date.
     * 
     * @throws IOException low level IO error
     * @throws FlxException shortcode error
     */
    private void readExpirationDate() throws IOException, FlxException {
        if (hasExpirationDate) {
            // The date is stored as days counted from 1 Jan 2012, and 0 means permanent. Example:
            // 367 gives 1 Jan 2012 plus 367 days, which is "2-jan-2013". The day is not
            // zero-padded.
            int days = input.readShort();
            if (days == 0) {
                setExpirationDate("permanent");
            }
            else {
                Calendar date = Calendar.getInstance();
                date.set(Calendar.YEAR, 2012);
                date.set(Calendar.DAY_OF_YEAR, 1);
                date.add(Calendar.DAY_OF_YEAR, days);
                int day = date.get(Calendar.DAY_OF_MONTH);
                int month = date.get(Calendar.MONTH);
                int year = date.get(Calendar.YEAR);

                setExpirationDate(day + "-" + monthNames[month] + "-" + year);
            }
        }
    }
    
    /**
     * Writes an expiration date.
     * 
     * @throws IOException low level IO error
     * @throws FlxException shortcode error
     */
    private void writeExpirationDate() throws IOException, FlxException {
        if (hasExpirationDate) {
            Date found;

            try {
                found = DateUtil.parseFlexDate(expirationDate, false);
                // A null parse result is encoded as 0, which the reader turns back into
                // "permanent".
                if (found == null) {
                    output.writeShort(0);
                    return;
                }

                // Walks back one year per pass. Each pass adds that year's day-of-year and moves
                // to 31 Dec of the previous year, stopping before 2012. Example: 2 Jan 2013 gives
                // -1 + 2 + 366 = 367.
                Calendar date = Calendar.getInstance();
                date.setTime(found);
                int days = -1;
                while (true) {
                    int year = date.get(Calendar.YEAR);
                    if (year >= 2012) {
                        int day = date.get(Calendar.DAY_OF_YEAR);
                        days += day;
                        date.add(Calendar.DAY_OF_YEAR, -day);
                    }
                    else {
                        break;
                    }
                }

                // 0 is reserved for permanent, so 1 Jan 2012 (0) and earlier dates fail. The upper
                // bound keeps the value within 16 unsigned bits.
                if ((days < 1) || (days > 65535)) {
                    throw new FlxException("flxErr.shortCodeDateOutOfRance", expirationDate);
                }

                output.writeShort(days);
            }
            catch (ParseException e) {
                throw new FlxException(e, "flxErr.shortCodeBadDate", expirationDate);
            }
        }
    }

    /**
     * Reads number of copies.
     * 
     * @throws IOException low level IO error
     * @throws FlxException shortcode error
     */
    private void readCopies() throws IOException, FlxException {
        if (hasCopies) {
            copies = readNumber();
        }
    }
    
    /**
     * Writes number of copies.
     * 
     * @throws IOException low level IO error
     */
    private void writeCopies() throws IOException {
        if (hasCopies) {
            writeNumber(copies);
        }
    }
    
}
