/*
 * Mutates the features held by a server instance, and every method takes that instance as its
 * first argument and returns nothing. Three addressing styles appear: bulk operations scoped by an
 * invocationId string, lifecycle operations on a binary Feature object (some also take a key
 * string), and entry operations that name a target and an entry within an invocation. No method
 * declares a checked exception, so an implementation can report failure only through unchecked
 * exceptions. A caller gets no result showing whether anything changed, and must read the instance
 * back to confirm an effect.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Feature;

public interface FeatureOperations {

    /**
     * Unlike most methods here, this one is not scoped by an invocationId; it identifies the usage
     * by application user id and client handle instead. endTime is a primitive long, so it can
     * never be null, and a caller without an end time must still pass some number.
     */
    void recordUsage(GlsServerInstance serverInstance, String appUserid, String clientHandle, String errorMessage, long endTime);

    /** Clear features for the target invocationId. */
    void clearFeatures(GlsServerInstance serverInstance, String invocationId);

    /**
     * Takes the persistence-side GlsFeature, whereas addFeature and the other lifecycle methods
     * take the binary Feature type. The change is scoped by invocationId, like clearFeatures and
     * deleteFeatures, so a caller holding only a binary Feature has to use the Feature-based
     * methods instead.
     */
    void updateFeature(GlsServerInstance serverInstance, String invocationId, GlsFeature f);

    /** remove all features from the instance with the target invocationId. */
    void deleteFeatures(GlsServerInstance serverInstance, String invocationId);

    /** reset counts for target invocationId. */
    void resetCounts(GlsServerInstance serverInstance, String invocationId);

    /** release licenses for target invocationId. */
    void releaseLicenses(GlsServerInstance serverInstance, String invocationId);

    /**
     * Add a feature
     *
     * @param serverInstance   target server instance
     * @param feature    feature object
     */
    void addFeature(GlsServerInstance serverInstance, Feature feature);

    /**
     * Add a feature with a key
     *
     * @param serverInstance   target server instance
     * @param feature    feature object
     * @param key        feature key string
     */
    void addFeatureWithKey(GlsServerInstance serverInstance, Feature feature, String key);

    /**
     * Remove a feature with a key
     *
     * @param serverInstance   target server instance
     * @param feature    feature object
     * @param key        feature key string
     */
    void removeFeatureWithKey(GlsServerInstance serverInstance, Feature feature, String key);

    /**
     * Remove a feature
     *
     * @param serverInstance   target server instance
     * @param feature    feature object
     */
    void removeFeature(GlsServerInstance serverInstance, Feature feature);

    /**
     * Activate a feature
     *
     * @param serverInstance   target server instance
     * @param feature    feature object
     */
    void activateFeature(GlsServerInstance serverInstance, Feature feature);

    /**
     * De-activate a feature
     *
     * @param serverInstance   target server instance
     * @param feature    feature object
     */
    void deactivateFeature(GlsServerInstance serverInstance, Feature feature);

    /**
     * Expire a feature
     *
     * @param serverInstance   target server instance
     * @param feature    feature object
     */
    void expireFeature(GlsServerInstance serverInstance, Feature feature);

    /**
     * Renew a feature
     *
     * @param serverInstance   target server instance
     * @param feature    feature object
     */
    void renewFeature(GlsServerInstance serverInstance, Feature feature);

    /**
     * Add an entry, by name
     *
     * @param serverInstance   target server instance
     * @param invocationId         session service id
     * @param name       target name
     * @param entryName  entry name
     */
    void addEntry(GlsServerInstance serverInstance, String invocationId, String name, String entryName);

    /**
     * Remove an entry, by name
     *
     * @param serverInstance   target server instance
     * @param invocationId         session service id
     * @param name       target name
     * @param entryName  entry name
     */
    void removeEntry(GlsServerInstance serverInstance, String invocationId, String name, String entryName);

    /**
     * Change an entry, by name
     *
     * @param serverInstance   target server instance
     * @param invocationId         session service id
     * @param name       target name
     * @param entryName  entry name
     */
    void updateEntry(GlsServerInstance serverInstance, String invocationId, String name, String entryName);

    /**
     * Lock an entry, by name
     *
     * @param serverInstance   target server instance
     * @param invocationId         session service id
     * @param name       target name
     * @param entryName  entry name
     */
    void lockEntry(GlsServerInstance serverInstance, String invocationId, String name, String entryName);

    /**
     * Unlock an entry, by name
     *
     * @param serverInstance   target server instance
     * @param invocationId         session service id
     * @param name       target name
     * @param entryName  entry name
     */
    void unlockEntry(GlsServerInstance serverInstance, String invocationId, String name, String entryName);
}
