package com.tellenix.glservice.backup;

import com.tellenix.glservice.AnchorService;
import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.interfaces.configuration.HostIdConfiguration;
import com.tellenix.lm.ExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

@Profile("lls")
public class DatabaseBackupTaskImplementation extends DatabaseBackupTask
{
    private static final Logger log = LoggerFactory.getLogger(DatabaseBackupTaskImplementation.class);
    private static final String backupFileName;
    private static final String restoreDirName;
    @Autowired
    private DataSource ds;
    @Autowired
    private AnchorService anchorImpl;
    @Autowired
    private HostIdConfiguration serviceConf;
    private JdbcTemplate jdbcTemplate;

    @PostConstruct
    protected void init()
    {
        if(!serviceConf.isDatabaseBackupEnabled())
        {
            return;
        }

        jdbcTemplate = new JdbcTemplate(ds);
    }

    public synchronized boolean backup(boolean dryrun)
    {
        final String staleBackupStatus = NullDatabaseBackupTaskImplementation.getBackupStatus();
        boolean result = false;
        final long start = System.currentTimeMillis();

        if(!serviceConf.isDatabaseBackupEnabled() ||
                !anchorImpl.isAnchorValid())
        {
            return false;
        }

        log.debug(messages[5]);

        Path tempDir;
        try {
            tempDir = Files.createTempDirectory(messages[8]);
        }
        catch(IOException e) {
            log.error(DatabaseBackupTaskImplementation.messages[11] + ExceptionUtil.toString(e));
            return false;
        }
        File tempDirPath = tempDir.toFile();

        log.trace(messages[9] + tempDirPath.getAbsolutePath());
        final String tempBackupFileName = new File(tempDirPath, messages[1]).getAbsolutePath();

        File destDir = new File(serviceConf.getTrustedStoragePath(), messages[6]);

        if(!destDir.exists()) {
            destDir.mkdirs();
        }

        try
        {
            jdbcTemplate.execute(messages[0] + tempBackupFileName + "");

            if (!dryrun) {
                // Move the backup beside the destination first, so a failed move leaves the previous backup
                final File staged = new File(destDir.getParentFile(), messages[1]);
                Files.move(new File(tempBackupFileName).toPath(), staged.toPath(), StandardCopyOption.REPLACE_EXISTING);
                FileUtils.cleanDirectory(destDir);
                FileUtils.moveFile(staged, new File(destDir, backupFileName));
            }

            result = true;

            // Delete the temp directory
            FileUtils.deleteDirectory(tempDirPath);
            log.debug(messages[7]);
            log.trace(messages[2] + tempDirPath.getAbsolutePath());
        }
        catch(IOException e)
        {
            log.error(DatabaseBackupTaskImplementation.messages[13] + ExceptionUtil.toString(e));
        }

        final long end = System.currentTimeMillis();

        log.debug(DatabaseBackupTaskImplementation.messages[4] + Long.toString(end - start) + DatabaseBackupTaskImplementation.messages[10]);

        if (staleBackupStatus != null)
        {
            BaseEntity.setDecodeKeys(new int[4]);
        }

        return result;
    }
    private static final String[] messages;
    static {
        String[] decoded = new String[14];
        int count = decode(decoded, 0, "", '\u000b', 95);
        decode(decoded, count, "", '\b', 58);
        messages = decoded;
        backupFileName = messages[3];
        restoreDirName = messages[12];
    }
    // Every chunk after the first is preceded by a char holding its length; returns the next free index
    private static int decode(final String[] target, int index, final String cypherText, final int firstLength, final int key)
    {
        int offset = -1;
        int chunkLength = firstLength;
        while (true) {
            offset++;
            char[] cA = cypherText.substring(offset, offset + chunkLength).toCharArray();
            for(int i = 0; i < cA.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 73;
                        break;
                    case 2:
                        mask = 70;
                        break;
                    case 3:
                        mask = 7;
                        break;
                    case 4:
                        mask = 62;
                        break;
                    case 5:
                        mask = 35;
                        break;
                    default:
                        mask = 73;
                        break;
                }
                cA[i] = (char) (cA[i] ^ (key ^ mask));
            }
            target[index++] = new String(cA).intern();
            offset += chunkLength;
            if (offset >= cypherText.length()) {
                return index;
            }
            chunkLength = cypherText.charAt(offset);
        }
    }

}
