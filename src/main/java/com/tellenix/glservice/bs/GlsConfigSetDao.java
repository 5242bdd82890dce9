/*
 * Loads, saves and deletes named configuration sets through a Spring repository, adapting them to
 * the ConfigSetDao contract. Each method turns a RuntimeException from the repository into a
 * logged error and a thrown FlxException, each using its own pair of slots in the messages array.
 * That array is built once at class load from two packed strings by unpack and decode.
 */
package com.tellenix.glservice.bs;

import com.tellenix.glservice.entities.GlsConfigSetEntity;
import com.tellenix.glservice.interfaces.persistence.GlsConfigSet;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.repositories.GlsConfigSetRepository;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.persistence.ConfigSetDao;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsConfigSetDao implements ConfigSetDao {

    /**
     * Each character is XORed with k mixed with a constant picked by its position modulo 7, so
     * decoding keeps each chunk's length.
     */
    private static final String decode(String s, int k) {
        char[] ctmp = s.toCharArray();
        for (int i = 0; i < ctmp.length; i++) {
            char c = ctmp[i];
            int j = k;
            switch (i % 7) {
                case 0:
                    j ^= 0x16;
                    break;
                case 1:
                    j ^= 0x07;
                    break;
                case 2:
                    j ^= 0x40;
                    break;
                case 3:
                    j ^= 0x5E;
                    break;
                case 4:
                    j ^= 0x6E;
                    break;
                case 5:
                    j ^= 0x09;
                    break;
                default:
                    j ^= 0x27;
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
        int i = -1;
        if (length == 0) { return count; }
        while (true) {
            i++;
            // The first chunk's length is firstLength; every later chunk is preceded by one
            // character giving its length, and the loop ends once i reaches the end of packed.
            out[count++] = decode(packed.substring(i, i + step), k);
            i += step;
            if (i >= length) {
                return count;
            }
            step = packed.charAt(i);
        }
    }

    private static final String[] messages = new String[8];

    static {
        // The second call continues at the index the first one returned, so together they must
        // yield at most eight chunks.
        int count = unpack("", '\u001d', 47, messages, 0);
        unpack("", ')', 57, messages, count);
    }

    private static final FormatLogger logger = FormatLogger.getLogger(GlsConfigSetDao.class);
    
    @Autowired
    private GlsConfigSetRepository configSetRepository;

    @Override
    public ConfigSet newInstance() {
        return new GlsConfigSetEntity();
    }

    @Override
    public ConfigSet getByUniqueId(Object uniqueId) throws FlxException {
        ConfigSet result = null;
        try {
            // A uniqueId that is not a Long throws ClassCastException inside the try, so it is
            // logged and wrapped like a lookup failure. An absent row gives null.
            result = configSetRepository.findById((Long)uniqueId).orElse(null);
        } catch (RuntimeException e) {
            logger.fmtError(messages[2], ExceptionUtil.toString(e));
            throw new FlxException(e, messages[5]);
        }
        return result;
    }

    @Override
    public ConfigSet getByName(String name) throws FlxException {
        ConfigSet result = null;
        try {
            // Whatever the repository returns for an unknown name, including null, is passed
            // straight back.
            result = configSetRepository.findByName(name);
        } catch (RuntimeException e) {
            logger.fmtError(messages[4], ExceptionUtil.toString(e));
            throw new FlxException(e, messages[1]);
        }
        return result;
    }

    @Override
    public ConfigSet persist(ConfigSet set) throws FlxException {
        ConfigSet result = null;
        try {
            // persist accepts any GlsConfigSet, while delete needs the concrete
            // GlsConfigSetEntity; a set of another type fails its cast and is reported as that
            // operation's failure.
            result = configSetRepository.save((GlsConfigSet)set);
        } catch (RuntimeException e) {
            logger.fmtError(messages[3], ExceptionUtil.toString(e));
            throw new FlxException(e, messages[0]);
        }
        return result;
    }

    @Override
    public void delete(ConfigSet set) throws FlxException {
        try {
            configSetRepository.delete((GlsConfigSetEntity)set);
        } catch (RuntimeException e) {
            logger.fmtError(messages[6], ExceptionUtil.toString(e));
            throw new FlxException(e, messages[7]);
        }
    }

    @Override
    public Object getContext() {
        return null;
    }

}
