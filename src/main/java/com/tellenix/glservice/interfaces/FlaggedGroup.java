/*
 * Carries a boxed Boolean flag, which can be null, with a ResultDetail and NamedItem items.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface FlaggedGroup {
    ResultDetail getDetails();
    Boolean getFlag();
    List<NamedItem> getItems();
}
