/*
 * A named list of KindedEntry items; RecordProcessor.countRecords takes this type.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface NamedList {
    String getName();
    List<KindedEntry> getItems();
}
