/*
 * Reacts to configuration changes by working out which instances a changed config set applies to
 * and pushing the new item value to each of them. collectTargets turns the set's name into a list
 * of instance ids: either one id cut straight from the name, or every id the database service
 * lists for a tenant named in it. onConfigItemChanged then logs each target and passes the item id
 * and first value to BulkheadManager's instance. Both methods read the shared messages table,
 * which the static initializer fills once when the class loads.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService.ConfigItem;
import com.tellenix.lm.bs.service.ConfigService.Listener;

import java.util.Collections;
import java.util.List;

/**
 * Inner class to handle config changes.
 */
class ConfigChangeHandler extends Listener<GlsProvider> {

    /**
     * Six-entry text table indexed by the methods below; it is assigned in one of the static
     * block's two exits.
     */
    private static final String[] messages;

    // Decodes the message table.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '>';
        int offset = -1;
        // When packed has no characters the loop is skipped and Arrays.fill sets every slot, so
        // later indexing never reads a null entry.
        if (packed.isEmpty()) { java.util.Arrays.fill(decoded, ""); messages = decoded; } else
        nextChunk:
        while (true) {
            // Each chunk's length comes from a character in packed; every character of the chunk
            // is XORed with seed combined with a mask that cycles every seven positions.
            int seed = 62;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int position = 0;
                while (true) {
                    if (chars.length <= position) {
                        String value = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                decoded[count++] = value;
                                // The character right after a chunk gives the next chunk's length,
                                // and reaching the end of packed ends the pass.
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                messages = decoded;
                                break nextChunk;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue nextChunk;
                                }
                                // After pass -1 runs out, the loop restarts on a second packed
                                // string with its own seed and chunk length, and keeps writing
                                // into the same array.
                                packed = "";
                                packedLength = packed.length();
                                chunkLength = '\u001f';
                                offset = -1;
                                break;
                        }
                        seed = 12;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (position % 7) {
                        case 0:
                            mask = 87;
                            break;
                        case 1:
                            mask = 75;
                            break;
                        case 2:
                            mask = 97;
                            break;
                        case 3:
                            mask = 34;
                            break;
                        case 4:
                            mask = 70;
                            break;
                        case 5:
                            mask = 19;
                            break;
                        default:
                            mask = 8;
                            break;
                    }
                    // XOR undoes itself, so applying seed ^ mask again would restore the original
                    // character.
                    chars[position] = (char) (chars[position] ^ (seed ^ mask));
                    position++;
                }
            }
        }
    }

    /**
     * Picks the targets by the prefix of the set's name; a null set or a null name throws instead
     * of returning an empty list.
     */
    private List<String> collectTargets(ConfigSet set) {
        if (set == null) {
            throw new IllegalArgumentException(messages[3]);
        }
        String instance = set.getName();
        if (instance == null) {
            throw new IllegalStateException(messages[5] + set);
        }
        // Single-instance name: the id is the name minus its first five characters, returned as an
        // immutable one-element list.
        if (instance.startsWith(messages[2])) {
            return Collections.singletonList(instance.substring(5));
        } else if (instance.startsWith(messages[1])) {
            // The tenant lookup needs both the manager instance and its database service; if
            // either is missing, control falls through to the error log and the empty list.
            if (BulkheadManager.getInstance() != null && BulkheadManager.getDbService(BulkheadManager.getInstance())
                    != null) {
                // The tenant key is the name without its first seven characters.
                final String instanceId = instance.substring(7);
                return BulkheadManager.getDbService(BulkheadManager.getInstance()).listInstanceIdsByTenant(instanceId);
            }
        }
        // Reached for unmatched names and for tenant names when the service is unavailable, so the
        // caller loops over nothing.
        BulkheadManager.getLogger().error(messages[0] + instance + "");
        return Collections.emptyList();
    }

    /**
     * Only the first element of value is applied, and an empty list applies null.
     */
    @Override
    public void onConfigItemChanged(GlsProvider provider, ConfigSet set, ConfigItem configItem, List<Object> value) {
        QueryParamFilter[] qpfa = BulkheadPermit.getGuards();
        List<String> targets = collectTargets(set);
        for (final String instance : targets) {
            BulkheadManager.getLogger().info(messages[4] + instance);
            // Checked per target, so when the manager is absent each target is still logged but
            // nothing is applied.
            if (BulkheadManager.getInstance() != null) {
                Object newValue = value.isEmpty() ? null : value.get(0);
                BulkheadManager.getInstance().applySetting(instance, configItem.getId(), newValue);
            }
            if (qpfa == null) {
                break;
            }
        }
    }

    ConfigChangeHandler() {
    }

}
