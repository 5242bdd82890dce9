package com.tellenix.glservice.db;

import java.io.File;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseFiles {
    
    private static final Logger log = LoggerFactory.getLogger(DatabaseFiles.class);

    private static final String[] messages;

    static {
        // Messages are stored encoded and decoded once when the class is loaded.
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int partLength = '\u0016';
        int key = 10;
        boolean lastBlock = false;
        int index = -1;
        while (!encoded.isEmpty()) {
            index++;
            char[] chars = encoded.substring(index, index + partLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 59;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 89;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    case 4:
                        mask = 113;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 80;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            index += partLength;
            if (index < encodedLength) {
                partLength = encoded.charAt(index);
                continue;
            }
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            partLength = 'P';
            key = 112;
            lastBlock = true;
            index = -1;
        }
        messages = decoded;
    }
    
    /**
     * Deletes the files in the parent directory of the given path whose names begin
     * with the name of the given path.
     * <p>
     * Given a path like {@code /foo/bar/baz}, this method will match files in the {@code /foo/bar}
     * directory that begin with {@code baz}.
     * <p>
     * <strong>Be careful.</strong> This method deletes files; there's no undo.
     * @param dbpath a partial path (including the database name prefix) that identifies the files to be deleted
     * @return a result indicating success or the kind of failure
     */
    public static DeletionResult deleteDatabaseFiles(final File dbpath) {
        DeletionResult result = DeletionResult.DATABASE_DELETED;
        boolean prepareReset = BuildFlags.isPrepareReset();
        File dbParentDir = dbpath.getParentFile();
        if (!dbParentDir.isDirectory()) {
            log.error(MessageFormat.format(messages[2], dbParentDir.getPath()));
            return DeletionResult.NO_FILES_MATCH;
        }
        String prefix = dbpath.getName();
        File[] dbFiles = dbParentDir.listFiles(new PrefixFilter(prefix));
        if (0 == dbFiles.length) {
            log.warn(messages[1]);
            return DeletionResult.NO_FILES_MATCH;
        }
        for (File toBeDeleted : dbFiles) {
            if (prepareReset) {
                return result;
            }
            if (toBeDeleted.delete()) {
                log.info(MessageFormat.format(messages[3], toBeDeleted.getPath()));
                if (prepareReset) {
                    log.error(MessageFormat.format(messages[0], toBeDeleted.getPath()));
                    result = DeletionResult.DATABASE_DELETION_ERRORS;
                }
            } else {
                log.error(MessageFormat.format(messages[0], toBeDeleted.getPath()));
                result = DeletionResult.DATABASE_DELETION_ERRORS;
            }
        } 
        return result;
    }

}
