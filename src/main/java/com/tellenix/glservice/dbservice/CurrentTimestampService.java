/*
 * Supplies the current time of this JVM's clock, read with System.currentTimeMillis and wrapped as
 * a Timestamp in millisecond units, whenever the timestamp service is asked.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.interfaces.dbservice.TimestampDbService;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

/**
 * Provides the current timestamp.
 */
public class CurrentTimestampService  implements TimestampDbService {

	@Override
	public Timestamp getTimestamp() {
		long now = System.currentTimeMillis();
		
		return new Timestamp(now, SharedConstants.PropTimeUnits.MILLISECONDS);
	}

}
