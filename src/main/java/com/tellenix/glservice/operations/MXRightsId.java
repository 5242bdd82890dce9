package com.tellenix.glservice.operations;

import com.tellenix.lm.binary.ActivationId;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;

/**
 * Simplified representation of a rights identifier for MXBean exposure
 *
 */
public class MXRightsId {
    private String id;
    private Integer copies;

    @ConstructorProperties({"id", "copies"})
    public MXRightsId(String id, int copies) {
        this.id = id;
        this.copies = copies;
    }

    public String getId() {
        return id;
    }

    public int getCopies() {
        return copies;
    }

    /**
     * Convert from binary library ActivationId to MXBean-safe format
     *
     * @param biList list of binary library rights identifiers
     * @return list of MXBean-safe rights identifiers
     */
    public static List<MXRightsId> fromRights(List<ActivationId> biList) {
        List<MXRightsId> mxbList = new ArrayList<>(biList.size());

        for (ActivationId id : biList) {
            mxbList.add(new MXRightsId(id.getId(), id.getCopies()));
        }

        return mxbList;
    }

    /**
     * Convert from MXBean-safe format to binary library ActivationId
     *
     * @param mxbList list of MXBean-safe rights identifiers
     * @return list of binary library rights identifiers
     */
    public static List<ActivationId> toRights(List<MXRightsId> mxbList) {
        List<ActivationId> biList = new ArrayList<>(mxbList.size());

        for (MXRightsId id : mxbList) {
            biList.add(new ActivationId(id.getId(), id.getCopies()));
        }

        return biList;
    }
}
