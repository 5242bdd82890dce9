/*
 * Fetches one page of clients for sync, paged by modification time and starting from the server
 * instance's last sync time. The constructor passes that time and a modification-time cursor type
 * to the superclass. fetchPage asks the database service for up to pageSize clients after the
 * given cursor, converts them to clients, records how many came back and writes a trace line with
 * the formatted cursor and the count.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.conversions.TimestampConversions;
import com.tellenix.glservice.dbservice.ClientPageQuery;
import com.tellenix.glservice.interfaces.dbservice.CursorType;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

public class ClientSyncQuery extends ClientPageQuery {
	
	public ClientSyncQuery(GlsServerInstance instance) {
		super(instance, instance.getLastSyncTime(), CursorType.MODTIME_CURSOR);
	}

	/**
	 * Trace format string, set once in the static block below and filled with two arguments: the
	 * formatted cursor and the page size.
	 */
	private final static String traceMessage;

	// Decodes the string constant.
	static {
		char[] chars = "".toCharArray();
		int charCount = chars.length;
		int key = 63;
		int index = 0;
		while (true) {
			if (charCount <= index) {
				traceMessage = new String(chars).intern();
				break;
			}
			int mask;
			switch (index % 7) {
				case 0:
					mask = 52;
					break;
				case 1:
					mask = 33;
					break;
				case 2:
					mask = 126;
					break;
				case 3:
					mask = 103;
					break;
				case 4:
					mask = 2;
					break;
				case 5:
					mask = 122;
					break;
				default:
					mask = 108;
					break;
			}
			// Each char is XORed with the fixed key combined with a mask picked by index % 7, so
			// the mask pattern repeats every seven characters.
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		}
	}
	
	public List<GlsClient> fetchPage(DbService dbService,
			GlsServerInstance instance, Timestamp modTimeCursor, int pageSize) {
		List<GlsClient> nextClients = toClients(dbService.findClientsForSync(instance, modTimeCursor, pageSize));
		// Stores this page's size with the superclass before returning, including zero when the
		// query finds no clients.
		setLastPageSize(nextClients.size());
		com.tellenix.glservice.logging.FormatLogger.getLogger(KeySetSyncPaginator.class).fmtTrace(traceMessage, new Object[]{TimestampConversions.formatTimestamp(modTimeCursor), nextClients.size()});
		return nextClients;
	}
}
