/*
 * Provides a no-op database backup for the datacenter profile, plus a class-wide status string
 * kept in a static field with static get and set methods.
 */
package com.tellenix.glservice.backup;

import org.springframework.context.annotation.Profile;

@Profile("datacenter")
public class NullDatabaseBackupTaskImplementation extends DatabaseBackupTask
{
    private static String backupStatus = null;

    static{
        if(getBackupStatus() != null) {
            setBackupStatus("");
        }
    }

    public synchronized boolean backup(boolean dryrun)
    {
        // Reports success whatever dryrun is, because nothing is copied or written.
        return true;
    }

    public static void setBackupStatus(String stat) {
        backupStatus = stat;
    }

    public static String getBackupStatus() {
        return backupStatus;
    }
}
