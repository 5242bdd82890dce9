package com.tellenix.glservice.db;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Provide a FilenameFilter that looks for files with a supplied prefix.
 */
class PrefixFilter implements FilenameFilter {
    
    /**
     * Prefix of files to be returned
     */
    final String prefix;

    /**
     * Constructs a FilenameFilter that can be used to identify files
     * with a given prefix.
     * @param prefix prefix of files to be selected
     */
    PrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(final File dir, final String name) {
        return name.startsWith(prefix);
    }
}
