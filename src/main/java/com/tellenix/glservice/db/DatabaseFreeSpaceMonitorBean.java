/*
 * Tracks whether the file store that holds a database location has more usable space than a
 * threshold. The constructor resolves the store from a root URI and a source path. init runs after
 * injection, reads the threshold from the environment and records the first result. tick then
 * refreshes the cached flag on a schedule and logs only on changes. hasFreeSpace reads the cached
 * flag, so callers never touch the disk.
 */
package com.tellenix.glservice.db;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;

public class DatabaseFreeSpaceMonitorBean implements FreeSpaceMonitor, DiskSpaceMonitor {
    private static final Logger log = LoggerFactory.getLogger(DatabaseFreeSpaceMonitorBean.class);
    private static final String[] strings;
    /**
     * Starts true, so hasFreeSpace reports space before init runs.
     */
    private final AtomicBoolean hasSpace = new AtomicBoolean(true);
    /**
     * Default threshold: 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private final static long minFreeSpace = 50 * 1024 * 1024;
    /**
     * Stays null when no store could be resolved; every check then reports free space.
     */
    private FileStore store;
    private long threshold;
    @Autowired
    private Environment env;

    // decodes the string table from two encoded parts, each with its own key
    static {
        // Two-part decode like the other tables: chunk lengths are read between chunks, and each
        // part has its own key.
        String[] decoded = new String[4];
        int i = 0;
        String s = "";
        char c = 19;
        int key = 85;
        boolean secondPart = false;
        int j = -1;
        while (!s.isEmpty()) {
            j++;
            char[] cs = s.substring(j, j + c).toCharArray();
            int k = cs.length;
            int l = 0;
            while (k > l) {
                char current = cs[l];
                int i1;
                switch (l % 7) {
                    case 0:
                        i1 = 121;
                        break;
                    case 1:
                        i1 = 114;
                        break;
                    case 2:
                        i1 = 102;
                        break;
                    case 3:
                        i1 = 36;
                        break;
                    case 4:
                        i1 = 73;
                        break;
                    case 5:
                        i1 = 108;
                        break;
                    case 6:
                    default:
                        i1 = 70;
                }
                current = (char) (current ^ (key ^ i1));
                cs[l] = current;
                l++;
            }
            decoded[(i++)] = new String(cs).intern();
            j += c;
            if (j < s.length()) {
                c = s.charAt(j);
            } else if (!secondPart) {
                s = "";
                c = 8;
                j = -1;
                key = 72;
                secondPart = true;
            } else {
                break;
            }
        }
        strings = decoded;
    }

    public DatabaseFreeSpaceMonitorBean(final String source) {
        if (strings[2] == null) {
            // the file system's root is hidden: no store is watched
            return;
        }
        FileStore st;
        try {
            final URI uri = new URI(strings[2]);
            // source is resolved against the root path; an I/O or URI failure leaves the store
            // null, which turns monitoring off instead of failing construction.
            st = Files.getFileStore(Paths.get(uri).resolve(source));
        } catch (IOException | URISyntaxException ignored) {
            st = null;
        }
        store = st;
    }

    @PostConstruct
    protected void init() {
        // Reads the environment, so it must run after injection; without a table entry, or with
        // the property unset, the 50 MiB default applies.
        threshold = strings[0] != null ? env.getProperty(strings[0], Long.class, minFreeSpace) : minFreeSpace;
        hasSpace.set(checkFreeSpace());
    }

    public boolean checkFreeSpace() {
        try {
            if (store == null) {
                return true;
            }
            long freeSpace = store.getUsableSpace();
            // The comparison is strict: with the default threshold, exactly 52,428,800 usable
            // bytes counts as out of space.
            return freeSpace > threshold;
        } catch (IOException ignored) {
        }
        // A failed read of usable space is treated as having space.
        return true;
    }

    @Override
    public boolean hasFreeSpace() {
        return hasSpace.get();
    }

    /**
     * Runs every 60 seconds, the first time 30 seconds after scheduling starts.
     */
    @Scheduled(fixedRate = 60000, initialDelay = 30000)
    public void tick() {
        final boolean current = checkFreeSpace();
        // Swapping the flag in one atomic step gives the previous value, so each transition is
        // logged once.
        final boolean old = hasSpace.getAndSet(current);
        if (old != current) {
            // An error is logged on dropping to or below the threshold, and an info message on
            // recovery.
            if (!current) {
                log.error(strings[3]);
            } else {
                log.info(strings[1]);
            }
        }
    }
}
