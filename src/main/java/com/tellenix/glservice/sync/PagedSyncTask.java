/*
 * Feeds pages of clients into the paginator's sync, carrying forward the server instance and last
 * sync time each call returns so the next page continues from them. processClients is the per-page
 * entry point. finishSync calls flush, then sends one empty page if any page has been synced, and
 * returns the final sync time. An attempt begins on the first non-empty page after construction or
 * after finishSync; each start sets a fresh request id and increments the attempt count.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.RequestIds;
import com.tellenix.glservice.db.PagedClientProcessor;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.ScopedLogContext;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.FlxRuntimeException;
import com.tellenix.lm.binary.Timestamp;

import java.util.Collections;
import java.util.List;

/**
 * Passes pages of clients to the paginator, keeping track of the sync cursor,
 * and logs around the paging steps.
 */
public class PagedSyncTask extends PagedClientProcessor {
	
	private final KeySetSyncPaginator paginator;
	private GlsServerInstance serverInstance;
	private Timestamp lastSyncTime;
	/**
	 * Counts successful sync calls, including the empty closing page that finishSync sends; it is
	 * never reset, so it grows across attempts.
	 */
	private int pageCount = 0;
	private final boolean extraLogging;
	/**
	 * Incremented only when a non-empty page arrives while pendingStart is set.
	 */
	private int attemptCount = 0;
	/**
	 * True until the first non-empty page of an attempt is synced; finishSync sets it again so
	 * that the next page starts a new attempt.
	 */
	private boolean pendingStart;

	private static final String[] strings;

	// Decodes the string constants.
	static {
		String[] decoded = new String[3];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '2';
		int position = -1;
		outer: while (true) {
			position++;
			// Each segment's length is the char just before it in the encoded text, and the outer
			// loop's position++ steps over that char; the first length is segmentLength's initial
			// value.
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			int charCount = chars.length;
			int key = 24;
			int index = 0;
			while (true) {
				if (charCount <= index) {
					decoded[count++] = new String(chars).intern();
					if ((position += segmentLength) < encodedLength) {
						segmentLength = encoded.charAt(position);
						break;
					}
					strings = decoded;
					break outer;
				}
				int mask;
				switch (index % 7) {
					case 0:
						mask = 2;
						break;
					case 1:
						mask = 85;
						break;
					case 2:
						mask = 33;
						break;
					case 3:
						mask = 77;
						break;
					case 4:
						mask = 101;
						break;
					case 5:
						mask = 86;
						break;
					default:
						mask = 49;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			}
		}
	}
	
	public PagedSyncTask(GlsServerInstance server, ServerConfiguration config, KeySetSyncPaginator paginator, boolean extraLogging) {
		super(config.getPageSize());
		this.paginator = paginator;
		this.serverInstance = server;
		// The cursor starts at the instance's stored last sync time and is replaced after each
		// page by the value the paginator returns.
		this.lastSyncTime = server.getLastSyncTime();
		this.extraLogging = extraLogging;
		pendingStart = true;
	}

	/**
	 * Syncs one page. On the first non-empty page of an attempt, sets a new
	 * request id in the log context and logs the number of attempts so far.
	 */
	private void syncPage(List<GlsClient> page) {
		if(pendingStart && !page.isEmpty()) {
			ScopedLogContext.setRequestId(RequestIds.newRequestId());
			pendingStart = false;
			attemptCount++;
			SyncLog.getLogger().debug(strings[2]+attemptCount);
		}
		try {
			// Both cursor fields and pageCount change only if the sync call succeeds, so a failing
			// page leaves the cursor at the last good position.
			SyncCursor nextCursor = paginator.sync(serverInstance, page, lastSyncTime, extraLogging);
			serverInstance = nextCursor.serverInstance;
			lastSyncTime = nextCursor.lastSyncTime;
			++pageCount;
		} catch (FlxException e) {
			// processClients declares no checked exceptions, so the checked FlxException is
			// wrapped in an unchecked one that keeps its key and arguments.
			throw new FlxRuntimeException(e, e.getKey(), e.getArguments());
		}
	}
	
	@Override
	protected void processClients(List<GlsClient> clients) {
		// Checks the trace level first, so the argument array is built only when it will be
		// logged.
		if (SyncLog.getLogger().isTraceEnabled()) {
			SyncLog.getLogger().fmtTrace(strings[1], new Object[]{clients.size()});
		}
		syncPage(clients);
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getAttemptCount() {
		return attemptCount;
	}

	public GlsServerInstance getServerInstance() {
		return serverInstance;
	}

	public Timestamp finishSync() {
		flush();
		// Runs only if some page has been synced through this task. With a pageCount of 0, no
		// empty page is sent and the time read at construction is returned unchanged. The empty
		// page never starts an attempt, because syncPage skips empty pages for that.
		if(pageCount > 0) {
			syncPage(Collections.emptyList());
			SyncLog.getLogger().fmtTrace(strings[0], new Object[]{pageCount, getClientCount()});
		}
		pendingStart = true;
		return lastSyncTime;
	}

	private static Exception unwrap(Exception t) {
		return t;
	}
	
}
