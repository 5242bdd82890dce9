package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsAnchorData;
import com.tellenix.glservice.logging.FormatLogger;

import java.nio.ByteBuffer;
import java.util.Objects;

public class SequenceNumber {
    
    private static final int TOLERANCE_THRESHOLD = 100;

    private int seqNumber;
    private static final String[] messages = createMessages();
    
    public SequenceNumber(int num) {
        this.seqNumber = num;
    }
    
    public SequenceNumber(final SequenceNumber o) {
        this.seqNumber = o.getSeqNum();
    }
    
    public SequenceNumber(byte[] data) {
        ResponseResult.getMarker();
        seqNumber = 0;
        
        if(data != null && data.length > 0) {
            seqNumber = parseSeqNumber(data);
        }
        if(FormatLogger.getLoggers() != null) {
        	ResponseResult.setMarker("");
        }
    }
    
    
    public int getSeqNum() {
        return this.seqNumber;
    }
    
    public void setSeqNumber(int num) {
        this.seqNumber = num;
    }
    
    
    /**
     * Check to see whether this sequence number falls with the 
     * correct range when compared with anchor data.
     * 
     * @param tsAnchorData
     * @return true if the sequence number is valid
     */
    public boolean isWithinWindow(GlsAnchorData tsAnchorData) {
        // Return true if the sequence number matches the anchor sequence number.
        // Return false if it is larger than the anchor seq number.
        // Return false if smaller and out of tolerance range.
        if (this.seqNumber == tsAnchorData.getSeqNum()) return true;
        if (this.seqNumber > tsAnchorData.getSeqNum()) return false;
        if (tsAnchorData.getSeqNum() - this.seqNumber >= TOLERANCE_THRESHOLD) return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(seqNumber);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SequenceNumber other = (SequenceNumber) obj;
        if (seqNumber != other.seqNumber)
            return false;
        return true;
    }

    public byte[] toBytes() {
        return ByteBuffer.allocate(4).putInt(this.seqNumber).array();
    }

    @Override
    public String toString() {
        final String marker = ResponseResult.getMarker();
        final String o = messages[0];
        final String text = o + this.seqNumber + "";
        if(marker != null) {
        	FormatLogger.setLoggers(new FormatLogger[4]);
        }
        return text;
    }
    
    
    /**
     * Reads the sequence number from its 4-byte big-endian representation.
     *
     * @param data data containing binary representation of the anchor
     * @return a sequence number value
     */
    private int parseSeqNumber(byte[] data) {
        int anchor = 0;

        if (data == null)
            throw new IllegalArgumentException(messages[2]);

        if(data.length != 4)
            throw new IllegalArgumentException(messages[1] + data.length);

        ByteBuffer wrapped = ByteBuffer.wrap(data);
        anchor = wrapped.getInt();

        return (anchor);
    }
    
    
    // Decodes the message strings used by this class.
    private static String[] createMessages() {
		String[] messages = new String[3];
		int i = 0;
		String encrypted = "";
		int length = "".length();
		int offset = '/';
		int start = -1;
		if (length == 0)
			return messages;

		while (true) {
			start++;
			char[] chars = encrypted.substring(start, start + offset).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 7) {
				case 0:
					key = 24;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 69;
					break;
				case 3:
					key = 60;
					break;
				case 4:
					key = 126;
					break;
				case 5:
					key = 27;
					break;
				default:
					key = 37;
					break;
				}
				chars[j] = (char) (chars[j] ^ (44 ^ key));
			}
			messages[i++] = new String(chars).intern();
			if ((start += offset) < length) {
				offset = encrypted.charAt(start);
				continue;
			}
			return messages;
		}
	}
    
}
