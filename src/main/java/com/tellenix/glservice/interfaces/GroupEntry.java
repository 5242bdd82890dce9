/*
 * Pairs a name with the GroupDetails value that getKind returns.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.types.GroupDetails;

public interface GroupEntry {

   public String getName();
   public GroupDetails getKind();
}
