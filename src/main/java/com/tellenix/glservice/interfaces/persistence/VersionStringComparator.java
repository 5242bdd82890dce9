package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.binary.Feature;

import java.util.Comparator;

class VersionStringComparator implements Comparator<String> {
    /**
     * compare 2 version strings using the binary features compare method.
     * @param o1
     * @param o2
     * @return result of comparing the versions
     */
    @Override
    public int compare(String o1, String o2) {
        return Feature.compareVersions(o1, o2);
    }
}
