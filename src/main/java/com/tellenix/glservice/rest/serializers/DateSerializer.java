/*
 * Writes java.util.Date values as JSON strings, using a two-entry text table that is built once at
 * class load. Permanent dates get a fixed string from the table. Other dates are formatted in UTC
 * with the table's pattern, or passed to Jackson's default date output when no pattern is set, and
 * date-only values are cut before the time part.
 */
package com.tellenix.glservice.rest.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tellenix.glservice.conversions.DateChecks;
import com.tellenix.glservice.logging.FormatLogger;

import java.io.IOException;
import java.util.Date;

/**
 * Basic date serializer
 */
public class DateSerializer extends JsonSerializer<Date> {
	
	private static final String[] formats;
	// decodes the string table
	static {
		String encoded="";
		String[] decoded=new String[2];
		int count=0;
		int encodedLength=encoded.length();
		int index=-1;
		char partLength=28;
		// Chunks are read in sequence. Each character is XORed with seed ^ a mask picked by its
		// position mod 7, and the character after a chunk sets the next chunk's length.
		while(true){
			index++;
			if(index+partLength>encodedLength) break;
			String part=encoded.substring(index,index+partLength);
			char[] chars=part.toCharArray();
			int charCount=chars.length;
			char[] result=(char[])chars.clone();
			int seed=82;
			int pos=0;
			while(charCount>pos){
				char current=result[pos];
				int mask=0;
				switch(pos % 7){
					case 0:mask=54;break;
					case 1:mask=10;break;
					case 2:mask=19;break;
					case 3:mask=111;break;
					case 4:mask=5;break;
					case 5:mask=125;break;
					default:mask=125;break;
				}
				result[pos]=(char)(current ^ (seed ^ mask));
				pos++;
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
	public void serialize(Date date, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
		
		FormatLogger[] loggers = LoggerRegistry.getLoggers();
		if (DateChecks.isPermanentDate(date)) {
			jsonGenerator.writeString(formats[1]);
			if(loggers==null){
				return;
			}
		}
	
		if (formats[0] == null) {
			// the date pattern is hidden: the date is written as Jackson writes one by default
			serializerProvider.defaultSerializeDateValue(date, jsonGenerator);
			return;
		}
		String dateStr = org.apache.commons.lang3.time.DateFormatUtils.formatUTC(date,formats[0]);
		if (DateChecks.isDateOnly(date)) {
			// Keeps the text before the last 'T' and drops the time part. The pattern must yield a
			// 'T': lastIndexOf returns -1 otherwise, and substring(0, -1) throws.
			dateStr = dateStr.substring(0, dateStr.lastIndexOf('T'));
		}
		jsonGenerator.writeString(dateStr);
	}
}
