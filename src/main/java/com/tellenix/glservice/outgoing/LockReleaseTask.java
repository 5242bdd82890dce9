/*
 * A timer task that releases a write lock held on a StampedLock for one instance key once the
 * timer fires. It takes the stamp stored for that key out of the requestor's lock-stamp map,
 * unlocks the write lock with it, and then drops its own entry from the requestor's release-task
 * map. Log text comes from a string table decoded in the static initializer.
 */
package com.tellenix.glservice.outgoing;

import java.util.concurrent.locks.StampedLock;

class LockReleaseTask extends java.util.TimerTask
{
	final String instanceKey;
	/**
	 * Only logged; the unlock uses the stamp found in the requestor's map, not this one.
	 */
	final Long lockStamp;
	final StampedLock lock;
	final LicenseRequestorImpl requestor;

	LockReleaseTask(LicenseRequestorImpl _requestor, Long _lockStamp, String _instanceKey, StampedLock _lock)
	{
		instanceKey = _instanceKey;
		lockStamp = _lockStamp;
		lock = _lock;
		requestor = _requestor;
	}

	public void run()
	{
        LicenseRequestorImpl.getLog().debug(messages[2] + lockStamp +
                                  messages[0] + instanceKey + messages[1]);

        try {
            // Removing the stamp means a second run for the same key finds null and does not
            // unlock again.
            Long ls = (Long) LicenseRequestorImpl.getLockStamps(requestor).remove(instanceKey);
            try
            {
                // A stamp that no longer matches the lock's state makes unlockWrite throw
                // IllegalMonitorStateException, which is swallowed so cleanup still happens.
                if ( ls != null )
                    lock.unlockWrite(ls);
            } 
            catch (IllegalMonitorStateException imse)
            {
            }
        }
        catch (IllegalMonitorStateException imse) {
        	
        }
        // Runs whether or not an unlock took place, so the key leaves the task map in every case.
        LicenseRequestorImpl.getReleaseTasks(requestor).remove(instanceKey);

	}
    
    private final static String[] messages;

    // Decodes the string table.
    static
    {
        // Single-pass decoder: each chunk's characters are XORed with 14 ^ mask, the mask chosen
        // by pos % 7, and the character after a chunk gives the next chunk's length.
        String[] table = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0010';
        int offset = -1;
        outer:
        while (true)
        {
            offset++;
            if (offset + chunkLength > encodedLength) { messages = table; break; }
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int charCount = chars.length;
            int seed = 14;
            int pos = 0;
            while (true)
            {
                if (charCount <= pos)
                {
                    table[count++] = new String(chars).intern();
                    if ((offset += chunkLength) < encodedLength)
                    {
                        chunkLength = encoded.charAt(offset);
                        break;
                    }
                    messages = table;
                    break outer;
                }
                int mask;
                switch (pos % 7)
                {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 34;
                        break;
                    case 2:
                        mask = 45;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 17;
                        break;
                    case 5:
                        mask = 36;
                        break;
                    default:
                        mask = 59;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
                pos++;
            }
        }
    }
    
}
