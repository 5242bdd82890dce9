/*
 * Keeps one sequence number in two places, a database record reached through DbAnchorService and a
 * second copy held by AnchorStore, and checks that they agree. On each context refresh it loads
 * the update settings, seeds or repairs whichever copy reads zero, then checks the stored copy
 * against the database window. Any mismatch or exception marks the instance broken through
 * setBreak, and nothing clears that flag. During requests, incrementDBAnchor raises the database
 * number when shouldIncrementAnchors says an update is due, and incrementHiddenAnchor writes the
 * number it is given to the store.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.dbanchoring.DbAnchorService;
import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsAnchorData;
import com.tellenix.glservice.interfaces.persistence.GlsAnchorDataBuilderBean;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.AnchorType;
import com.tellenix.lm.FlxException;

import java.security.SecureRandom;
import java.util.Random;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;

@Profile("lls")
public class RequestAnchorImpl implements AnchorManager, ApplicationListener<ContextRefreshedEvent>
{
    private static final FormatLogger log;
    private static final String[] messages;
    /**
     * Set only by setBreak, and read through validateRequestAnchoring.
     */
    private boolean broken = false;         
    /**
     * Time in milliseconds of the last due increment, from either the count rule or the time rule.
     */
    private volatile long anchorUpdatetime = 0;
    /**
     * Advanced only while countModulus is nonzero, because the zero check short-circuits before
     * the increment.
     */
    private volatile long requestCounter = 0;
    private int countModulus = 0;
    /**
     * Configured value multiplied by 1000, so it uses the same milliseconds as
     * System.currentTimeMillis.
     */
    private long anchorUpdateInterval = 0;
    
    private static final Random random = new SecureRandom();
       
    @Autowired
    private DbAnchorService           ancDbService;    
    
    @Autowired
    private AnchorStore ancHiddenService;
    
    @Autowired
    private GlsAnchorDataBuilderBean   anchorDataBuilder; 
    
    @Autowired
    private ServiceConfiguration serviceConfig;
        
    /**
     * Returns whether both copies are usable, treating zero as an absent anchor. When both are
     * zero, both get a fresh random number. When only the database is zero, it is filled from the
     * store. When only the store is zero, it is filled from the database. When both are nonzero,
     * nothing is written and the result is true.
     */
    private boolean initAnchorsIfDoesNotExist() throws FlxException
    {
        AnchorResult wr_result;
        boolean rv = true;
        final boolean isDisabled = LocallyDeployedAnchorImplementation.isDisabled();

        GlsAnchorData dbhidden_data = ancDbService.readDBAnchorData();
        SequenceNumber ancData = ancHiddenService.readAnchor();
        
        if (dbhidden_data.getSeqNum() == 0 && ancData.getSeqNum() == 0)
        {
            // nextInt(1073741823) yields 0 to 1073741822, so adding one gives 1 to 1073741823 and
            // never the zero that means absent.
            SequenceNumber newAncData = new SequenceNumber(random.nextInt(1073741823) + 1);

            ancDbService.storeAnchorData(anchorDataBuilder.createAnchorData(newAncData.getSeqNum()));
            
            wr_result = ancHiddenService.writeAnchor(AnchorType.FLXAT_TRUSTED_ANCHOR.getValue(), 1, newAncData.toBytes());
            rv = wr_result==AnchorResult.SUCCESS;
            
            // When disabled, control goes on with the values read before the write; the database
            // value still reads zero, so the check below returns true and the write result is
            // dropped.
            if(!isDisabled) return rv;
        }
        
        if(dbhidden_data.getSeqNum() == 0 && ancData.getSeqNum() != 0)
        {
            ancDbService.storeAnchorData(anchorDataBuilder.createAnchorData(ancData.getSeqNum()));
            rv = true;
            
            if(!isDisabled) return rv;
        }   

        // When not disabled, a zero database value cannot reach here, so this means both copies
        // are nonzero and need no repair.
        if(dbhidden_data.getSeqNum() == 0 || ancData.getSeqNum() != 0)
        {
            return true;
        }           
        
        // Only the store copy is missing, so it is rebuilt from the database number.
        ancData = new SequenceNumber(dbhidden_data.getSeqNum());
        wr_result = ancHiddenService.writeAnchor(AnchorType.FLXAT_TRUSTED_ANCHOR.getValue(), 1, ancData.toBytes());
        rv = wr_result==AnchorResult.SUCCESS;

        return isDisabled ? true : rv;
    }
    
    
    /**
     * Runs in a licensing transaction on each context refresh. It must load countModulus and
     * anchorUpdateInterval before requests call shouldIncrementAnchors, because both start at
     * zero.
     */
    @Override    
    @LicensingTransaction
    public void onApplicationEvent(@Nonnull ContextRefreshedEvent event)
    {
    	final boolean isEnabled = LocallyDeployedAnchorImplementation.isEnabled();
        try
        {
            countModulus=serviceConfig.getRequestCounterToUpdateAnchors();
            anchorUpdateInterval=serviceConfig.getTimeIntervalToUpdateAnchors()*1000L;
            
            if(initAnchorsIfDoesNotExist())
            {
            	GlsAnchorData anchorData_1 = ancDbService.readDBAnchorData();        
                SequenceNumber ancData_1 = ancHiddenService.readAnchor();

                // A store value outside the database window marks the instance broken, but the
                // check still continues to the return below.
                if (!ancData_1.isWithinWindow(anchorData_1))
                {
                    log.trace(messages[1] + ancData_1.getSeqNum() + messages[5] + anchorData_1.getSeqNum());
                    setBreak(messages[0]);
                }                
            
                // A successful initialization returns here only when isEnabled() is true; a false
                // result, or isEnabled() false, falls through and marks the instance broken.
                if(isEnabled) return;
            }   
        
            setBreak(messages[2]);
        }
        catch(Exception e)
        {
            // Any exception from configuration, database or store reads also marks the instance
            // broken, with the formatted exception as the reason.
            log.error(messages[3] + e.getMessage());
            setBreak(ExceptionFormatter.toString(e));
        }
    }
    
    private void setBreak(final String msg)
    {
        log.error(messages[4] + msg);
        broken = true;        
    }
    
    public boolean validateRequestAnchoring()
    {
        return !broken;
    }

              
    /**
     * Synchronized so that the counter and the timestamp change together. With countModulus 5, the
     * calls that see counter values 0, 5 and 10 return true; other calls return true only once
     * more than anchorUpdateInterval milliseconds have passed since the last true.
     */
    public synchronized boolean shouldIncrementAnchors() 
    {
        long current_time=System.currentTimeMillis();				
        boolean need_to_inc_anchor_db = false;
        
        //check whether necessary to ++ anchors by number of requests..
        // IF modulus 0 - anchors are incremented on every request
        if(countModulus == 0 || ((requestCounter++ % countModulus) == 0)) 
        {
            // Resetting the time here means the time rule measures from the most recent increment
            // of either kind.
            anchorUpdatetime = current_time;
            need_to_inc_anchor_db = true;
        }                                
        //additional anchor increment because of time
        //logic as follows: if update time elapsed then need to inc.                
        else if(anchorUpdatetime + anchorUpdateInterval < current_time)
        {
            anchorUpdatetime = current_time;
            need_to_inc_anchor_db = true;
        }	
        
        return need_to_inc_anchor_db;
    }
                
    /**
     * Increments DB Anchor Data seq Counter
     * @return the stored anchor data, or default anchor data if no increment was due
     * @throws FlxException 
     */
    @Override
    public GlsAnchorData incrementDBAnchor() throws FlxException
    {
        // Returned unchanged when no increment is due, so callers always get a record back.
        GlsAnchorData anchorData = ancDbService.createDefaultAnchorData();        
        
        if(shouldIncrementAnchors())
        {
            // Re-reads the stored record so the increment builds on the current database number.
            anchorData = ancDbService.readDBAnchorData();
        
            int     seqnum = anchorData.getSeqNum();
            ++seqnum;
            anchorData.setSeqNum(seqnum);
            
            ancDbService.storeAnchorData(anchorData);
        }
        
        return anchorData;
    }
    
    
    /**
     * Increments Hidden Anchor State Record
     * @param dbAncRecord
     * @throws FlxException 
     */
    @LicensingTransaction
    @Override
    public void incrementHiddenAnchor(GlsAnchorData dbAncRecord) throws FlxException
    {
        // Zero is skipped because zero stands for an absent anchor throughout this class.
        if (dbAncRecord.getSeqNum() != 0)
        {
            SequenceNumber ancData = new SequenceNumber(dbAncRecord.getSeqNum());  
            // A write that is not SUCCESS becomes a FlxException, so the caller sees the failure.
            if (AnchorResult.SUCCESS != anchorWrite(AnchorType.FLXAT_TRUSTED_ANCHOR.getValue(), 1, ancData.toBytes()))
            {
                throw new FlxException(messages[6]);
            }        
        }
    }
    
    /**
     * Makes hidden call to write hidden anchor
     * @param anchorType
     * @param seq
     * @param seq_size
     * @return result of the write
     */
    private synchronized AnchorResult anchorWrite(int anchorType, int seq_size, byte[] seq)
    {
        // Synchronized so that request threads write to the store one at a time on this instance.
        return ancHiddenService.writeAnchor(AnchorType.FLXAT_TRUSTED_ANCHOR.getValue(), 1, seq);
    }
                                  
    /**
     * Fills the seven-entry messages table used by log lines and exceptions, then creates the
     * logger; both are final statics set before any instance method runs.
     */
    static
    {
        // Decodes the message table: length-prefixed chunks XOR-ed with a rotating key
        String[] decodedStringHeap = new String[7];
        int decodedStringHeapIndex = 0;
        int key = 107;
        String encodedStrings = "";
        int encodedStringsLength = encodedStrings.length();
        int encodedStringsIndex = -1;
        int nextLength = 14;
        boolean lastPart = false;

        while (encodedStringsLength > 0)
        {
            encodedStringsIndex = encodedStringsIndex + 1;
            char[] decodedCharValues = encodedStrings.substring(encodedStringsIndex, encodedStringsIndex
                + nextLength).toCharArray();

            for (int decodedCharValuesIndex = 0; decodedCharValuesIndex < decodedCharValues.length; decodedCharValuesIndex++)
            {
                int mask;
                switch (decodedCharValuesIndex % 7)
                {
                    case 0:
                        mask = 19;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 79;
                        break;
                    case 3:
                        mask = 84;
                        break;
                    case 4:
                        mask = 24;
                        break;
                    case 5:
                        mask = 58;
                        break;
                    default:
                        mask = 56;
                        break;
                }

                decodedCharValues[decodedCharValuesIndex] = (char)(decodedCharValues[decodedCharValuesIndex]
                    ^ (key ^ mask));
            }

            decodedStringHeap[decodedStringHeapIndex++] = new String(decodedCharValues).intern();

            // Steps past the chunk just read; the character at the new position gives the next
            // chunk's length.
            encodedStringsIndex = encodedStringsIndex + nextLength;
            if (encodedStringsIndex < encodedStringsLength)
            {
                nextLength = encodedStrings.charAt(encodedStringsIndex);
                continue;
            }

            if (lastPart)
            {
                break;
            }

            // second block of encoded strings uses another key
            encodedStrings = "";
            encodedStringsLength = encodedStrings.length();
            nextLength = 2;
            encodedStringsIndex = -1;
            key = 85;
            lastPart = true;
        }

        messages = decodedStringHeap;
        log = FormatLogger.getLogger(RequestAnchorImpl.class);
    }
}
