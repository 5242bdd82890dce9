package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;

import java.io.IOException;

/**
 * Short code request data.
 */
public class ShortCodeRequest extends ShortCode {

    /*
     * Host ID type.
     */
    private SharedConstants.HostIdType hostIdType = SharedConstants.HostIdType.STRING;
    /*
     * Host ID as string.
     */
    private String hostId;
    
    /**
     * Returns host ID type.
     * 
     * @return host ID type
     */

    public SharedConstants.HostIdType getHostIdType() {
        return hostIdType;
    }
    /**
     * Updates host ID type.
     * 
     * @param hostIdType host ID type
     */
    public void setHostIdType(SharedConstants.HostIdType hostIdType) {
        this.hostIdType = hostIdType;
    }
    /**
     * Returns host ID as string.
     * 
     * @return ID as string
     */
    public String getHostId() {
        return hostId;
    }
    /**
     * Updates host ID as string.
     * 
     * @param hostId ID as string
     */
    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

// Support methods

    @Override
    protected void readFrom() throws FlxException, IOException {
        // Fields are read in the same order writeTo writes them. Changing the order on one side
        // only breaks decoding of every request.
        readHeader();
        readHostId();
        readCommonFields();
        readTrailingFields();
    }
    
    @Override
    protected void writeTo() throws FlxException, IOException {
        // The host ID is checked before anything is written, so a missing or empty host ID never
        // leaves a partial header on the output.
        if ((hostId == null) || (hostId.length() == 0)) {
            throw new FlxException("flxErr.shortCodeMissingHostId");
        }

        writeHeader();
        writeHostId();
        writeCommonFields();
        writeTrailingFields();
    }
    
    /**
     * Reads a header.
     * 
     * @throws FlxException shortcode error
     * @throws IOException low level IO error
     */
    private void readHeader() throws FlxException, IOException {
        int firstByte = input.readByte();

        // The version is held in bits 4 to 6 of the first byte, and bit 7 is masked off. Only
        // version 0 is accepted.
        int version = (firstByte >> 4) & 0B0111;
        if (version != 0) {
            throw new FlxException("flxErr.shortCodeBadVersion", version);
        }
        
        commonFlag = (firstByte & 0B0010) != 0;
        lowBitFlag = (firstByte & 0B0001) != 0;
    }
    
    /**
     * Writes a header.
     * 
     * @throws IOException low level IO error
     */
    private void writeHeader() throws IOException {
        // Bits 2 to 7 stay zero, so the header always carries version 0, which readHeader
        // requires.
        int header = 0;
        header |= commonFlag ? 0B0010 : 0;
        header |= lowBitFlag ? 0B0001 : 0;
        output.writeByte(header);
    }
    
    /**
     * Reads a host ID.
     * 
     * @throws IOException low level IO error
     * @throws FlxException shortcode error
     */
    private void readHostId() throws IOException, FlxException {
        // The host ID type is stored as a number ahead of the UTF-8 host ID string, and
        // writeHostId keeps the same order.
        setHostIdType(SharedConstants.HostIdType.findId(readNumber()));
        setHostId(input.readString("UTF-8"));
    }
    
    /**
     * Writes a host ID.
     * 
     * @throws IOException low level IO error
     */
    private void writeHostId() throws IOException {
        writeNumber(hostIdType.getId());
        output.writeString(hostId, "UTF-8");
    }
    
}
