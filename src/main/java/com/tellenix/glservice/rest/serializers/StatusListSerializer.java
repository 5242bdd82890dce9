/*
 * Writes a StatusList as a JSON array with one object per item, taking field names from a
 * six-entry table built at class load. Each object carries the item's text and code, followed by
 * its detail. A detail with exactly two parts after splitting on the table's separator is written
 * as two named fields. Any other non-empty detail is written whole under another name.
 */
package com.tellenix.glservice.rest.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.binary.StatusList;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.util.List;

/**
 * Serializes GL status
 */
public class StatusListSerializer extends JsonSerializer<StatusList> {
	
	private static final String[] keys;
	// decodes the string table from two encoded blocks, each with its own seed
	static {
		String encoded="";
		int encodedLength=encoded.length();
		String[] decoded=new String[6];
		int count=0;
		int index=-1;
		char partLength=7;
		int seed=3;
		int phase=-1;
		while(true){
			index++;
			if(index+partLength>encodedLength) break;
			String part=encoded.substring(index,index+partLength);
			char[] chars=part.toCharArray();
			int charCount=chars.length;
			char[] result=(char[])chars.clone();
			for(int pos=0;charCount>pos;pos++){
				char current=result[pos];
				int mask=0;
				switch(pos % 7){
					case 0:mask=125;break;
					case 1:mask=75;break;
					case 2:mask=60;break;
					case 3:mask=20;break;
					case 4:mask=38;break;
					case 5:mask=79;break;
					default:mask=91;break;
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
			// After the first block runs out, the loop restarts once on a second block with its
			// own start length and seed, appending to the same array. Phase 0 marks that the next
			// exhaustion ends the loop.
			if(phase==0){
				break;
			}
			encoded="";
			encodedLength="".length();
			partLength=(char)6;
			index=-1;
			seed=43;
			phase=0;
		}
		keys=decoded;
	}
	
	@Override
	public void serialize(StatusList items, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
		
		FormatLogger[] loggers = LoggerRegistry.getLoggers();
		jsonGenerator.writeStartArray();
		// An empty list yields just [].
		if (!items.isEmpty()) {
			for (StatusList.Item item : items.getAll()) {
				jsonGenerator.writeStartObject();
				jsonGenerator.writeStringField(keys[0], item.toString());
				jsonGenerator.writeStringField(keys[3], item.toStringCode());
				String detail = item.getDetail();
				if(loggers!=null)return;
				if (!(item.getDetail()==null)) {
					if (!(detail.isEmpty()))  {
						// Guava's Splitter keeps empty pieces, so a detail ending with the
						// separator still splits into two parts, the second one empty. Three or
						// more parts fall through to the whole-detail branch.
						List<String> details = Splitter.on(keys[5]).splitToList(detail);
						if (details.size() == 2) {
							jsonGenerator.writeStringField(keys[2], details.get(0));
							jsonGenerator.writeStringField(keys[1], details.get(1));
						} else {
							jsonGenerator.writeStringField(keys[4], item.getDetail());
						}
					}
				}
				jsonGenerator.writeEndObject();
			}
		}
		jsonGenerator.writeEndArray();
	}
}
