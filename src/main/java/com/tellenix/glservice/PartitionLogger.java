/*
 * Turns partition and feature events into log lines. Each listener callback picks one entry from a
 * static table of format strings and passes its arguments to the shared FormatLogger at licensing,
 * debug or error level. A static initializer fills the table once, before any callback can run,
 * and obtains the logger only after the table is built. Feature-error callbacks take a binary
 * Feature and log its name, version and id, while notice-style callbacks receive those three
 * values as separate strings. Every method accepts the GlsServerInstance argument, but none uses
 * it in a message.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.PartitionListener;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.binary.Feature;

public class PartitionLogger implements PartitionListener {

    /**
     * Shared by all instances and assigned last in the static initializer, so it exists only after
     * messages has been set.
     */
    private static final FormatLogger log;
    /**
     * Holds 19 entries, each read by a fixed index in one callback and formatted with the fixed
     * argument array that callback builds; index 3, for example, receives four values and index 9
     * receives one.
     */
    private static final String[] messages;

    // Decodes the obfuscated message table, stored in two parts with different seeds.
    static {
        // Sized for the entries of both parts together; count always points at the next free slot.
        String[] decoded = new String[19];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The character '4' is used as the number 52, the length of the first chunk; each later
        // chunk length is read from the character just before that chunk.
        int partLength = '4';
        // Starts at -1 because each pass first increments position past a length character, so the
        // first chunk begins at index 0.
        int position = -1;
        int seed = 58;
        boolean lastPart = false;
        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles through seven values by index modulo 7 and is combined with the
                // current seed, so the same character decodes differently at different positions
                // and in different parts.
                switch (index % 7) {
                    case 0:
                        mask = 32;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 45;
                        break;
                    case 3:
                        mask = 20;
                        break;
                    case 4:
                        mask = 49;
                        break;
                    case 5:
                        mask = 19;
                        break;
                    default:
                        mask = 5;
                        break;
                }
                // XOR with (seed ^ mask) undoes itself when applied twice; at index 0 with seed 58
                // the key is 58 ^ 32 = 26.
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            // Interning lets equal decoded strings share a single instance.
            decoded[count++] = new String(chars).intern();
            // After a chunk, position lands on the next length character; if one exists, its char
            // value becomes the next chunk length.
            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            // Once the second part is used up, decoding stops; otherwise the state below is reset
            // for that part.
            if (lastPart) {
                break;
            }
            // The second part restarts at position -1 with the same first length but seed 119, and
            // lastPart makes the next exhausted part end the loop.
            data = "";
            dataLength = data.length();
            partLength = '4';
            position = -1;
            seed = 119;
            lastPart = true;
        }
        messages = decoded;
        log = FormatLogger.getLogger(PartitionLogger.class);
    }

    public void partitionFeatureCount(final GlsServerInstance instance, final String partitionName, final String featureName, final String featureVersion, final long count) {
        log.fmtLicensing(messages[3], new Object[]{partitionName, featureName, featureVersion, count});
    }

    @Override
    public void partitionNotice(final GlsServerInstance instance, final String partitionName) {
        log.fmtLicensing(messages[9], new Object[]{partitionName});
    }

    public void partitionFeature(final GlsServerInstance instance, final String partitionName, final GlsFeature feature) {
        // Logs at debug level only; feature must be non-null because its getters run before the
        // logger is called.
        log.fmtDebug(messages[16], new Object[]{partitionName, feature.getFeatureName(), feature.getFeatureVersion(), feature.getFeatureId()});
    }

    @Override
    public void partitionReport(final GlsServerInstance instance, final String partitionName) {
        // Unlike the other callbacks, builds the message by string concatenation instead of a
        // format call.
        log.licensing(messages[7] + partitionName);
    }

    @Override
    public void partitionStatus(final GlsServerInstance instance, final String partitionName) {
        log.fmtLicensing(messages[4], new Object[]{partitionName});
    }

    @Override
    public void partitionAlert(final GlsServerInstance instance, final String partitionName) {
        log.fmtLicensing(messages[12], new Object[]{partitionName});
    }

    @Override
    public void featureError(final GlsServerInstance instance, final Feature f) {
        // The error-level callbacks from here on log the name, version and id of f; the Detail
        // variants add attribute as a fourth value.
        log.fmtError(messages[6], new Object[]{f.getName(), f.getVersion(), f.getFeatureId()});
    }

    @Override
    public void featureErrorDetail(final GlsServerInstance instance, final Feature f, final String attribute) {
        log.fmtError(messages[11], new Object[]{f.getName(), f.getVersion(), f.getFeatureId(), attribute});
    }

    @Override
    public void featureFaultDetail(final GlsServerInstance instance, final Feature f, final String attribute) {
        log.fmtError(messages[0], new Object[]{f.getName(), f.getVersion(), f.getFeatureId(), attribute});
    }

    @Override
    public void featureFailure(final GlsServerInstance instance, final Feature f) {
        log.fmtError(messages[13], new Object[]{f.getName(), f.getVersion(), f.getFeatureId()});
    }

    @Override
    public void featureFault(final GlsServerInstance instance, final Feature f) {
        log.fmtError(messages[17], new Object[]{f.getName(), f.getVersion(), f.getFeatureId()});
    }

    @Override
    public void featureProblem(final GlsServerInstance instance, final Feature f) {
        log.fmtError(messages[14], new Object[]{f.getName(), f.getVersion(), f.getFeatureId()});
    }

    @Override
    public void featureIssue(final GlsServerInstance instance, final Feature f) {
        log.fmtError(messages[15], new Object[]{f.getName(), f.getVersion(), f.getFeatureId()});
    }

    @Override
    public void featureMalfunction(final GlsServerInstance instance, final Feature f) {
        log.fmtError(messages[5], new Object[]{f.getName(), f.getVersion(), f.getFeatureId()});
    }

    @Override
    public void featureNotice(final GlsServerInstance instance, final String featureName, final String featureVersion, final String featureId) {
        // Notice-style callbacks log the three identifiers at licensing level, each callback using
        // its own table entry.
        log.fmtLicensing(messages[1], new Object[]{featureName, featureVersion, featureId});
    }

    @Override
    public void featureStatus(final GlsServerInstance instance, final String featureName, final String featureVersion, final String featureId) {
        log.fmtLicensing(messages[10], new Object[]{featureName, featureVersion, featureId});
    }

    @Override
    public void featureUpdate(final GlsServerInstance instance, final String featureName, final String featureVersion, final String featureId) {
        log.fmtLicensing(messages[18], new Object[]{featureName, featureVersion, featureId});
    }

    @Override
    public void featureInfo(final GlsServerInstance instance, final String featureName, final String featureVersion, final String featureId) {
        log.fmtLicensing(messages[8], new Object[]{featureName, featureVersion, featureId});
    }

    @Override
    public void featureReport(final GlsServerInstance instance, final String featureName, final String featureVersion, final String featureId) {
        log.fmtLicensing(messages[2], new Object[]{featureName, featureVersion, featureId});
    }
}
