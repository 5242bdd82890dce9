/*
 * Writes a Timestamp as TimestampSerializer does, but formats dates in UTC and has no fallback
 * when the pattern is missing. Permanent values get the table's text at index 1, SEQUENCE units
 * get the raw time number, and everything else is formatted with the pattern at index 0.
 */
package com.tellenix.glservice.rest.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tellenix.glservice.conversions.DateChecks;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

import java.io.IOException;

/**
 * Enhanced serializer for Timestamp that figures what kind or date we have, and try to use the best suited format.
 */
public class UtcTimestampSerializer extends JsonSerializer<Timestamp> {

	private static final String[] formats;
	// decodes the string table
	static {
		String encoded="";
		String[] decoded=new String[2];
		int count=0;
		int encodedLength=encoded.length();
		int index=-1;
		char partLength=28;
		String part=encoded;
		while(true){
			index++;
			if(index+partLength>encodedLength) break;
			part=encoded.substring(index,index+partLength);
			char[] chars=part.toCharArray();
			int charCount=chars.length;
			char[] result=(char[])chars.clone();
			int seed=76;
			for(int pos=0;charCount>pos;pos++){
				char current=result[pos];
				int mask=0;
				switch(pos % 7){
					case 0:mask=43;break;
					case 1:mask=49;break;
					case 2:mask=126;break;
					case 3:mask=20;break;
					case 4:mask=1;break;
					case 5:mask=113;break;
					default:mask=71;break;
				}
				result[pos]=(char)(current ^ (seed ^ mask));
			} 
			part=new String(result).intern();
			decoded[count++]=part;
			index+=partLength;
			if(index<encodedLength){
				partLength=encoded.charAt(index);
				continue;
			} 
			break;
		} 
		formats=decoded;
	} 
	
	@Override
	public void serialize(Timestamp s, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {

		try{
			if (s.isPermanent() || DateChecks.isPermanentDate(s.toDate())) {
					jsonGenerator.writeString(formats[1]);
					return;
			}
		} catch(IOException ioexc) { 
			throw unwrapException(ioexc);
		}
		
		IOException ioe=null;
		try {
			// For SEQUENCE units the value from getTime is written as a JSON number and never
			// passed through a date pattern.
			if (s.getUnits() == SharedConstants.PropTimeUnits.SEQUENCE) {
				jsonGenerator.writeNumber(s.getTime());
				return;
			}
		} catch(IOException ioexc) {
			// Kept rather than thrown here, so the formatting step below is skipped and the same
			// exception is rethrown.
			ioe=ioexc;
		}
		// formatUTC fixes the zone to UTC, so the output does not depend on the host's default
		// zone.
		if(ioe==null)
		jsonGenerator.writeString(org.apache.commons.lang3.time.DateFormatUtils.formatUTC(s.toDate(),formats[0]));
		else { 
			throw unwrapException(ioe);
		}

	}
	
	/**
	 * Returns the same exception, so it reaches Jackson unchanged.
	 */
	private static IOException unwrapException(IOException e){
	return e;
	}

}
