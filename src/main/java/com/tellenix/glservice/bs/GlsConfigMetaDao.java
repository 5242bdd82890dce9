/*
 * Loads, saves and deletes configuration metadata through a Spring repository, adapting it to the
 * ConfigMetaDao contract. Each repository call sits in a try block: a RuntimeException is logged
 * with one entry of the static messages array and rethrown as an FlxException carrying another, so
 * callers only ever see FlxException. The messages array is filled once at class load by unpack,
 * which splits packed strings into chunks and passes each one through decode.
 */
package com.tellenix.glservice.bs;

import com.tellenix.glservice.entities.GlsConfigMetaEntity;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.repositories.GlsConfigMetaRepository;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigMeta;
import com.tellenix.lm.bs.persistence.ConfigMetaDao;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsConfigMetaDao implements ConfigMetaDao {

    /**
     * Each character is XORed with k mixed with a constant picked by its position modulo 7, so a
     * chunk comes out with the same length it went in with.
     */
    private static final String decode(String s, int k) {
        char[] ctmp = s.toCharArray();
        for (int i = 0; i < ctmp.length; i++) {
            char c = ctmp[i];
            int j = k;
            switch (i % 7) {
                case 0:
                    j ^= 0x62;
                    break;
                case 1:
                    j ^= 0x77;
                    break;
                case 2:
                    j ^= 0x55;
                    break;
                case 3:
                    j ^= 0x6B;
                    break;
                case 4:
                    j ^= 0x4D;
                    break;
                case 5:
                    j ^= 0x07;
                    break;
                default:
                    j ^= 0x7E;
                    break;
            }
            c ^= j;
            ctmp[i] = c;
        }
        return new String(ctmp).intern();
    }

    // Splits a packed string into length-prefixed chunks, decodes each one into out and returns the next free index
    private static int unpack(String packed, char firstLength, int k, String[] out, int start) {
        int count = start;
        int length = packed.length();
        char step = firstLength;
        // Starting at -1 lets the first increment land on index 0, while each later increment
        // steps over a one-character length prefix.
        int i = -1;
        if (length == 0) { return count; }
        while (true) {
            i++;
            out[count++] = decode(packed.substring(i, i + step), k);
            i += step;
            if (i >= length) {
                return count;
            }
            step = packed.charAt(i);
        }
    }

    private static final String[] messages = new String[6];

    static {
        // The second call starts at the index the first one returned, so both packed strings fill
        // the one six-slot array in order. More than six chunks in total would run past its end.
        int count = unpack("", '#', 58, messages, 0);
        unpack("", '\u001e', 92, messages, count);
    }

    private static final FormatLogger logger = FormatLogger.getLogger(ConfigMetaDao.class);
    
    @Autowired
    private GlsConfigMetaRepository configMetaRepository;

    @Override
    public ConfigMeta newInstance() {
        return new GlsConfigMetaEntity();
    }

    @Override
    public ConfigMeta getByUniqueId(Object uniqueId) throws FlxException {
        ConfigMeta result = null;
        try {
            // findById needs a Long, so a uniqueId of another type throws ClassCastException
            // inside the try and is reported like a repository failure. A missing row gives null.
            result = configMetaRepository.findById((Long)uniqueId).orElse((GlsConfigMetaEntity)null);
        } catch (RuntimeException e) {
            logger.fmtError(messages[2], ExceptionUtil.toString(e));
            throw new FlxException(e, messages[3]);
        }
        return result;
    }

    @Override
    public ConfigMeta get() throws FlxException {
        ConfigMeta result = null;
        try {
            result = configMetaRepository.get();
        } catch (RuntimeException e) {
            logger.fmtError(messages[5], ExceptionUtil.toString(e));
            throw new FlxException(e, messages[1]);
        }
        return result;
    }

    @Override
    public ConfigMeta persist(ConfigMeta meta) throws FlxException {
        ConfigMeta result = null;
        try {
            // meta must be a GlsConfigMetaEntity, such as one from newInstance; anything else
            // fails the cast and is reported as a save failure.
            result = (GlsConfigMetaEntity)configMetaRepository.save((GlsConfigMetaEntity)meta);
        } catch (RuntimeException e) {
            logger.fmtError(messages[0], ExceptionUtil.toString(e));
            throw new FlxException(e, messages[4]);
        }
        return result;
    }

    @Override
    public void delete(ConfigMeta meta) throws FlxException {
        try {
            configMetaRepository.delete((GlsConfigMetaEntity)meta);
        } catch (RuntimeException e) {
            // logged and reported with the texts of the other write, persist
            logger.fmtError(messages[0], ExceptionUtil.toString(e));
            throw new FlxException(e, messages[4]);
        }
    }

    @Override
    public Object getContext() {
        return null;
    }

}
