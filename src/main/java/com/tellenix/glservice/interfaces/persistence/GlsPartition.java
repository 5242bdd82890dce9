/*
 * Describes a named feature partition of a server instance: it holds feature slices, a host ID,
 * orphan and merge flags, and methods to add, remove, merge and replace slices. Jackson writes
 * only getters marked @JsonProperty. Which slice list is written, and whether the host ID is
 * written, depends on the GlsPartitionView class the caller serializes with.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.FlxException;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.rest.serializers.DateSerializer;
import com.tellenix.glservice.rest.serializers.JsonGlsHostIdDeserializer;
import com.tellenix.glservice.rest.serializers.JsonGlsHostIdSerializer;
import com.tellenix.glservice.types.PartitionSpec;
import com.tellenix.lm.binary.HostId;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

/**
 * Database feature partitioning record
 *
 */
@Schema(name = "FeaturePartition", description = "Database feature partitioning record")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface GlsPartition extends PartitionSaveDispatcher {

    @JsonProperty
    String getName();

    void setName(String partitionName);

    @Schema(hidden = true)
    GlsServerInstance getInstance();

    void setInstance(GlsServerInstance glsServerInstance);

    @JsonProperty
    @JsonSerialize(using = DateSerializer.class)
    Date getLastModified();

    boolean isOrphaned();

    void setOrphaned(boolean value);


    /**
     * Written as "featureSlices" only when the active view is PartitionViewOrphans or a subclass
     * such as PartitionViewOrphansHostid or PartitionViewOrphansWithLineItemInfo.
     */
    @JsonProperty("featureSlices")
    @JsonView({com.tellenix.glservice.interfaces.persistence.GlsPartitionView.PartitionViewOrphans.class})
    @ArraySchema(schema = @Schema(hidden = true, nullable = true))
    List<GlsFeatureSlice> getFeatureSlices();

    /**
     * Written as "activeFeatureSlices" only when the active view is PartitionViewActive or one of
     * its subclasses, so active and orphan views each show just one of the two lists.
     */
    @JsonProperty("activeFeatureSlices")
    @JsonView(com.tellenix.glservice.interfaces.persistence.GlsPartitionView.PartitionViewActive.class)
    @ArraySchema(schema = @Schema(nullable = true, hidden = true))
    List<GlsFeatureSlice> getActiveFeatureSlices();
    /**
     * Host ID of the Partition.
     */

    @JsonProperty("hostid")
    @JsonSerialize(using = JsonGlsHostIdSerializer.class)
    @JsonView({com.tellenix.glservice.interfaces.persistence.GlsPartitionView.PartitionViewActiveHostid.class, com.tellenix.glservice.interfaces.persistence.GlsPartitionView.PartitionViewOrphansHostid.class})
    @Schema(implementation = GlsHostid.class)
    GlsHostid getHostid();

    List<GlsFeatureSlice> getOrphanedFeatureSlices();


    /**
     * Declared to throw the checked FlxException, so callers that filter by expiryCutoff must
     * handle it.
     */
    List<GlsFeatureSlice> getActiveUnexpiredFeatureSlices(Date expiryCutoff) throws FlxException;

    /**
     * Input goes through JsonGlsHostIdDeserializer into a HostId, while getHostid returns a
     * GlsHostid written by JsonGlsHostIdSerializer, so the two directions use different types.
     */
    @JsonDeserialize(using = JsonGlsHostIdDeserializer.class)
    void setHostid(HostId bsHostID);

    GlsFeatureSlice addSlice(GlsFeatureSlice glsFeatureSlice);

    /**
     * The addSlice overloads take either a ready slice or a feature with its count and issued
     * value, with usageUnits added in the four-argument form; each returns a GlsFeatureSlice.
     */
    GlsFeatureSlice addSlice(GlsFeature feature, long featureCount, long issued);

    GlsFeatureSlice addSlice(GlsFeature feature, long featureCount, long issued, long usageUnits);

    void removeSlice(GlsFeatureSlice glsFeatureSlice);

    void removeSlices();

    boolean hasSameAllocations(PartitionSpec feature);

    /**
     * Through Jackson's "is" prefix rule this is written under the name "default".
     */
    @JsonProperty
    boolean isDefault();

    MergeState getMergeState();

    void setMergeState(MergeState state);


    void mergeSlice(GlsFeatureSlice slice);

    public void merge(GlsPartition srcPartition);

    public void removeFeatureSlicesForFeature(GlsFeature glsFeature);

    /**
     * Takes a whole list, unlike addSlice and removeSlice, which change one slice at a time.
     */
    void setSlices(List<GlsFeatureSlice> featureSlices);

    boolean isDeleteCandidate();


    /**
     * The three states that getMergeState and setMergeState hold.
     */
    enum MergeState {
        DEFAULT, NONE, MERGETARGET
    };

}
