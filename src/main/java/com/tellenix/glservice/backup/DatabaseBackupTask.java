package com.tellenix.glservice.backup;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.interfaces.configuration.TrustedStorageConfig;
import com.tellenix.lm.ExceptionUtil;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.sql.DataSource;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;

public class DatabaseBackupTask {
    private static final Logger log = LoggerFactory.getLogger(DatabaseBackupTask.class);

    private static final String infoPrefix;
    private static final String propertyKey;
    private static final String directoryName;

    private DataSource dataSource;
    private TrustedStorageConfig configuration;

    public DatabaseBackupTask() {
        log.info(lookups[6]);
        if (BaseEntity.getSharedStrings() != null) {
            setState(new int[3]);
        }
    }

    @Autowired
    void setServiceConfiguration(TrustedStorageConfig configuration) {
        this.configuration = configuration;
    }

    @Qualifier("dataSource")
    @Autowired
    void setDataSource(DataSource dataSource) {

        this.dataSource = dataSource;
    }

    @Scheduled(
            initialDelayString = "${database.backup.task.interval:PT5M}",
            fixedDelayString = "${database.backup.task.interval:PT5M}")
    public void tick() {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        int[] locals = getState();

        String trustedStoragePath = configuration.getTrustedStoragePath();
        long started = System.currentTimeMillis();
        Path tempDirectory;
        Path databaseBackupFile;
        String backupFilePath;
        if (trustedStoragePath == null || lookups[0] == null || lookups[8] == null) {
            // no trusted storage is set, or the backup's paths are hidden: no backup is made
            log.warn(lookups[4] + trustedStoragePath);
            return;
        }
        try {
            tempDirectory = Files.createDirectories(Paths.get(
                    trustedStoragePath,
                    lookups[8] ));
            databaseBackupFile = Paths.get(trustedStoragePath, lookups[0], lookups[5]);
            backupFilePath = databaseBackupFile.toAbsolutePath().toString();
        } catch (IOException ex) {
            log.error(lookups[4] + ex.getLocalizedMessage());
            return;
        }
        try {
            // Creates backup file
            jdbcTemplate.execute(lookups[9] + backupFilePath + "");

            // And move it to TrustedStorage
            Path tempBackupFile = tempDirectory.resolve(lookups[7]);
            try {
                Files.move(
                        databaseBackupFile,
                        tempBackupFile,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.deleteIfExists(tempBackupFile);
                Files.move(databaseBackupFile, tempBackupFile);
            }
            String formatted = DurationFormatUtils.formatDurationWords(
                    System.currentTimeMillis() - started, true, true);
            log.debug(lookups[1], formatted);
        } catch (IOException ex) {
            log.error(lookups[3] + ExceptionUtil.toString(ex));
        }
        if (locals != null) {
            BaseEntity.setSharedStrings(new String[3]);
        }
    }

    static {
        // Decodes the lookup strings in two passes with different keys
        String[] decryptedData = new String[11];
        int i = 0;
        String data = "";
        int seed = data.length();
        setState((int[]) null);
        char separator = '\b';
        int index = -1;
        if (seed == 0) {
            lookups = decryptedData;
            infoPrefix = null;
            propertyKey = null;
            directoryName = null;
        } else
        outer:
        do {
            int base = 28;
            ++index;
            String part = data.substring(index, index + separator);
            int x = -1;
            do {
                int y = x;
                char[] chars = part.toCharArray();
                for (int offset = 0; offset < chars.length; offset += 1) {
                    char symbol = chars[offset];
                    int function;
                    switch (offset % 7) {
                        case 0: function = 65;
                            break;
                        case 1: function = 22;
                            break;
                        case 2: function = 29;
                            break;
                        case 3: function  = 51;
                            break;
                        case 4: function = 105;
                            break;
                        case 5: function = 75;
                            break;
                        default: function = 124;
                            break;
                    }
                    chars[offset] = (char) (symbol ^ (base ^ function));
                }
                String s = new String(chars).intern();
                switch (y) {
                    case 0:
                        decryptedData[i++] = s;
                        if ((index += separator) < seed) {
                            separator = (char)data.charAt(index);
                            break;
                        }
                        lookups = decryptedData;
                        infoPrefix = decryptedData[2];
                        propertyKey = decryptedData[10];
                        directoryName = decryptedData[0];
                        break outer;
                    default:
                        decryptedData[i++] = s;
                        if ((index += separator) < seed) {
                            separator = (char)data.charAt(index);
                            continue outer;
                        }
                        data = "";
                        seed = data.length();
                        separator = '\u000b';
                        index = -1;
                        break;
                }
                base = 43;
                ++index;
                part = data.substring(index, index + separator);
                x = 0;
            } while (true);
        } while (true);

    }

    /**
     * @param state the state to set
     */
    public static void setState(int[] state) {
        DatabaseBackupTask.state = state;
    }

    /**
     * @return the state
     */
    public static int[] getState() {
        return state;
    }

    private static int[] state;

    /** Decoded strings */
    private static final String[] lookups;


}
