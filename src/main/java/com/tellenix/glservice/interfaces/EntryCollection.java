/*
 * Groups Named entries under an Identity with an enabled flag; isEnabled returns a boxed Boolean,
 * so null is possible.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface EntryCollection {

  public Identity getIdentity();
  public Boolean isEnabled();
  public List<Named> getEntries();

}
