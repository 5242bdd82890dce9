/*
 * Guards capability responses with a stored time anchor. Before a response is applied, prefilter
 * compares the response's last-update time with the anchor read from AnchorStore and rejects the
 * response with LicensingFault when it is not newer than the anchor and the anchor is not in the
 * future. Afterwards, postfilter advances the DB and hidden anchors through AnchorManager and
 * writes the response time as the new anchor, so the two calls bracket each response in that
 * order. Anchor times are stored as 8-byte big-endian longs through toLong and toBytes.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.db.H2DatabaseProperties;
import com.tellenix.glservice.exceptions.LicensingFault;
import com.tellenix.glservice.interfaces.licensing.ResponseFilter;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.AnchorType;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Timestamp;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.springframework.beans.factory.annotation.Autowired;

public class AnchoringResponseFilter implements ResponseFilter {
	private static final FormatLogger log = FormatLogger.getLogger(AnchoringResponseFilter.class);

	@Autowired
	private AnchorStore anchorService;

	@Autowired
	private AnchorManager requestAnchorImpl;

	private static final String[] messages;

	// decodes the message table
	static {
		String[] decoded = new String[5];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 22;
		int key = 109;
		boolean lastBlock = false;
		int position = -1;
		// Each segment is XORed character by character with key combined with a mask chosen by the
		// index modulo 7. The character after a segment gives the next segment's length, and a
		// second packed block is processed with its own key before the loop stops.
		while (packedLength > 0) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 23;
					break;
				case 1:
					mask = 109;
					break;
				case 2:
					mask = 9;
					break;
				case 3:
					mask = 80;
					break;
				case 4:
					mask = 81;
					break;
				case 5:
					mask = 21;
					break;
				default:
					mask = 122;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			segmentLength = 4;
			key = 27;
			position = -1;
			lastBlock = true;
		}
		messages = decoded;
	}

	/**
	 * Accepts exactly 8 bytes only. ByteBuffer defaults to big-endian, which matches the layout
	 * toBytes writes.
	 */
	private long toLong(byte[] bytes) {
		if ((bytes == null) || (bytes.length != Long.SIZE / Byte.SIZE)) {
			throw new IllegalArgumentException (messages[0]); //$NON-NLS-1$
		}
		ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
		buffer.put(bytes, 0, bytes.length);
		// put leaves the position at 8. flip moves it back to 0 so getLong reads the bytes just
		// written instead of failing with BufferUnderflowException.
		buffer.flip();//need flip 
		return buffer.getLong();
	}

    private byte[] toBytes(long x) {
        return ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(x).array();
    }

	/**
	 * A zero seconds field means the response carries no update time, so the current wall clock is
	 * used and a fresh response counts as "now".
	 */
	private long anchorTimeFromCapResponse(CapabilityResponseRecord cr) {
		Timestamp lastUpdateTime = cr.getLastUpdateTimestamp();
		long anchorTime;

		if (lastUpdateTime.getSeconds() == 0) {
			anchorTime = System.currentTimeMillis();
		} else {
			anchorTime = lastUpdateTime.getMilliseconds();
		}

		return anchorTime;
	}

	@Override
	public void prefilter(CapabilityResponseRecord cr) throws LicensingFault {
		long anchorTimeFromCapsResponse = anchorTimeFromCapResponse(cr);
		boolean wasEnabled = LocallyDeployedAnchorImplementation.isEnabled();
		ByteArrayOutputStream bad = new ByteArrayOutputStream();

		// The comparison runs only when the read returns SUCCESS. Any other result lets the
		// response through without a check.
		AnchorResult rc = anchorService.readAnchor(AnchorType.FLXAT_TIME_ANCHOR.getValue(), 0, bad);       

		if (rc == AnchorResult.SUCCESS) {
			byte[] timeAnchorBytes = bad.toByteArray();
			long timeAnchorLong = toLong(timeAnchorBytes);

			// Equal times count as stale. For example, with response 1000, anchor 1500 and now
			// 2000, the fault is thrown; if now were 1200, the anchor would be in the future and
			// the response would pass.
			if (anchorTimeFromCapsResponse <= timeAnchorLong) { 
				if (log.isTraceEnabled()) {
					log.trace(messages[1]  + anchorTimeFromCapsResponse + messages[3] + timeAnchorLong); //$NON-NLS-1$
				}

				// stored anchor time is not in the future => mark this request as invalid
				if (timeAnchorLong <= System.currentTimeMillis()) {
					throw new LicensingFault(messages[4]); //$NON-NLS-1$
				}
			}
		}
		
		if (H2DatabaseProperties.isEnabled()) {
			LocallyDeployedAnchorImplementation.setEnabled(!wasEnabled);
		}
	}

	@Override
	public void postfilter(CapabilityResponseRecord cr) {
		boolean wasEnabled = LocallyDeployedAnchorImplementation.isEnabled();
		long anchorTimeFromCapsResponse = anchorTimeFromCapResponse(cr);

		try {
			// The DB anchor's new value is fed into the hidden anchor. A FlxException is only
			// logged, and the time anchor below is still written.
			requestAnchorImpl.incrementHiddenAnchor(requestAnchorImpl.incrementDBAnchor());
		} catch (FlxException fe) {
			log.fmtError(messages[2], new Object[] {ExceptionFormatter.toString(fe)});
		}

		// Overwrites the stored anchor with this response's time, whether or not that time is
		// older than the previous anchor.
		anchorService.writeAnchor(AnchorType.FLXAT_TIME_ANCHOR.getValue(), 0, toBytes(anchorTimeFromCapsResponse));
		
		if (!wasEnabled) {
			H2DatabaseProperties.setDisabled(H2DatabaseProperties.isEnabled());
		}
	}
}
