/*
 * Loads and saves binding records and a single break-time row through two Spring Data
 * repositories. storeBindings replaces every binding row and numbers the rows with a sequence that
 * getBindings reads back in order, grouping the byte arrays by binding type. The break row is
 * always looked up by id 1. It holds the binding break time, which is cached under one fixed key,
 * and the last server time, which never moves backward.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.dbbinding.DbBindingInfoService;
import com.tellenix.glservice.entities.GlsBindingBreakEntity;
import com.tellenix.glservice.entities.GlsBindingInfoEntity;
import com.tellenix.glservice.interfaces.persistence.GlsBindingInfo;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.repositories.GlsBindingBreakRepository;
import com.tellenix.glservice.repositories.GlsBindingInfoRepository;
import com.tellenix.glservice.types.PdBindingType;
import com.tellenix.lm.binary.Timestamp;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Profile;

/**
 * The implementation of the Database binding info service.
 */
@Profile("lls") //only when running in lls
public class DbBindingInfoServiceImplementation implements DbBindingInfoService {

    /**
     * Repository for binding info.
     */
    private GlsBindingInfoRepository bindingInfoRepository;

    /**
     * Repository for binding break time.
     */
    private GlsBindingBreakRepository breakRepository;

    /**
     * Autowire the binding info repository bean.
     * @param infoRepository the binding info repository
     */
    @Autowired
    public void setInfoRepository(GlsBindingInfoRepository infoRepository) {
        this.bindingInfoRepository = infoRepository;
    }

    /**
     * Autowire the binding break repository bean.
     * @param brkRepository the binding break repository
     */
    @Autowired
    public void setBreakRepository(GlsBindingBreakRepository brkRepository) {
        this.breakRepository = brkRepository;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<PdBindingType, List<byte[]>> getBindings() {
        // Reading in ascending bind sequence keeps each type's list in the order storeBindings
        // wrote it. The first binding of a type creates its list and later ones append, so rows
        // A1, B1, A2 give A to [A1, A2] and B to [B1].
        List<? extends GlsBindingInfo> bindingInfos = bindingInfoRepository.findAllByOrderByBindSequenceAsc();
        Map<PdBindingType, List<byte[]>> retval = new HashMap<>();
        for (GlsBindingInfo info : bindingInfos) {
            if (retval.containsKey(info.getBindingType())) {
                retval.get(info.getBindingType()).add(info.getBindingDetails());
            } else {
                List<byte[]> newList = new ArrayList<byte[]>();
                newList.add(info.getBindingDetails());
                retval.put(info.getBindingType(), newList);
            }
        }
        return retval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<PdBindingType, List<byte[]>> storeBindings(Map<PdBindingType, List<byte[]>> bindingInfo) {
        //delete existing ones, and persist the new ones
        bindingInfoRepository.deleteAll(); 
        long counter = 0; //seeds the bindsequence column
        for (Map.Entry<PdBindingType, List<byte[]>> nextType : bindingInfo.entrySet()) {
            for (byte[] nextBinding : nextType.getValue()) {
                GlsBindingInfoEntity entity = new GlsBindingInfoEntity();
                entity.setBindingType(nextType.getKey());
                entity.setBindingDetails(nextBinding);
                // Pre-increment numbers the rows from 1 across all types in map iteration order;
                // with A to [x, y] iterated before B to [z], x, y and z get 1, 2 and 3.
                entity.setBindSequence(++counter);
                bindingInfoRepository.save(entity);
            }
        }
        // The caller's map is returned as passed, not reread from the table.
        return bindingInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Cacheable(cacheNames = "binding", key = "'bindingBreakTime'")
    public Timestamp getBindingBreakTime() {
        // A missing row gives null. With caching enabled, the result is stored under the fixed
        // key, and later calls skip the repository until setBindingBreakTime replaces the entry.
        GlsBindingBreakEntity breaktime = breakRepository.findById(1L).orElse(null);
        return breaktime == null ? null : breaktime.getBreakTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @CachePut(cacheNames = "binding", key = "'bindingBreakTime'")
    public void setBindingBreakTime(Timestamp bindingBreakTime) {
        // Nothing is written unless row 1 already exists; no row is created here.
        GlsBindingBreakEntity breaktime = breakRepository.findById(1L).orElse(null);
        if (breaktime != null) {
            breaktime.setExpirationTime(bindingBreakTime);
            breakRepository.save(breaktime);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastServerTime() {
        GlsBindingBreakEntity breaktime = breakRepository.findById(1L).orElse(null);
        // With no break row, the last server time reads as 0.
        return breaktime == null ? 0 : breaktime.getLastServerTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateLastServerTime(long currentSystemTime) {
        GlsBindingBreakEntity breaktime = breakRepository.findById(1L).orElse(null);
        if (breaktime != null) {
            // Strictly older times are logged and dropped, so the stored value never goes
            // backward, but an equal time is still saved. For example, with 1000 stored, 999 is
            // skipped while 1000 or 1500 is written.
            if (currentSystemTime < breaktime.getLastServerTime()) {
                logger.debug(logMessages[0]);
                return;
            }
            logger.debug(logMessages[1] + Instant.ofEpochMilli(currentSystemTime));
            breaktime.setLastServerTime(currentSystemTime);
            breakRepository.save(breaktime);
        }

    }

    private static final FormatLogger logger;
    private static final String[] logMessages;

    // decodes the packed log messages; each segment after the first is preceded by its length
    static {
        String[] messages = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // This is the length of the first segment; each later length is read from the character
        // that follows the segment before it.
        char segmentLength = 'F';
        int index = -1;
        while (true) {
            index++;
            // The loop stops when the next segment would run past the end of the packed text.
            if (index + segmentLength > packedLength) break;
            char[] chars = packed.substring(index, index + segmentLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 47;
                        break;
                    case 1:
                        key = 41;
                        break;
                    case 2:
                        key = 96;
                        break;
                    case 3:
                        key = 102;
                        break;
                    case 4:
                        key = 91;
                        break;
                    case 5:
                        key = 63;
                        break;
                    default:
                        key = 82;
                        break;
                }
                // Each character is XORed with 71 combined with a key that repeats every seven
                // positions; XOR undoes itself, so the same step both packs and unpacks.
                chars[pos] = (char) (chars[pos] ^ (71 ^ key));
            }
            // Results fill the array in order, and updateLastServerTime uses entries 0 and 1.
            messages[count++] = new String(chars).intern();
            index += segmentLength;
            if (index >= packedLength) {
                break;
            }
            // index now points at the length character, and the increment at the top of the loop
            // skips past it to the next segment's first character.
            segmentLength = packed.charAt(index);
        }
        logMessages = messages;
        logger = FormatLogger.getLogger(DbBindingInfoServiceImplementation.class);
    }

}
