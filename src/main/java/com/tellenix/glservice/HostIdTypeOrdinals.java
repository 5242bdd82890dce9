/*
 * Builds a lookup table from each host ID type's enum ordinal to a case number from 1 to 11. The
 * eleven numbered types are the same ones that HostIdKeys lowercases.
 */
package com.tellenix.glservice;

import com.tellenix.lm.SharedConstants;

/** Maps host ID types to switch case numbers. */
@SuppressWarnings("ALL")
class HostIdTypeOrdinals {
  /**
   * Sized to the enum's constant count so every ordinal is a valid index; types left unassigned
   * keep the default 0.
   */
  static final int[] ordinalMap = new int[SharedConstants.HostIdType.values().length];

  static {
    // Each assignment has its own NoSuchFieldError catch, so a constant missing from the enum at
    // runtime skips only its own entry while the others are still filled.
    try {
      ordinalMap[SharedConstants.HostIdType.LONGHOSTID.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {
    }
    try {
      ordinalMap[SharedConstants.HostIdType.ETHERNET.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {
    }
    try {
      ordinalMap[SharedConstants.HostIdType.FLEXID7.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {
    }
    try {
      ordinalMap[SharedConstants.HostIdType.FLEXID8.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {
    }
    try {
      ordinalMap[SharedConstants.HostIdType.FLEXID9.ordinal()] = 5;
    } catch (NoSuchFieldError ex) {
    }
    try {
      ordinalMap[SharedConstants.HostIdType.FLEXID10.ordinal()] = 6;
    } catch (NoSuchFieldError ex) {
    }
    try {
      ordinalMap[SharedConstants.HostIdType.INTERNET6.ordinal()] = 7;
    } catch (NoSuchFieldError ex) {
    }
    try {
      ordinalMap[SharedConstants.HostIdType.VSN.ordinal()] = 8;
    } catch (NoSuchFieldError ex) {
    }
    try {
      ordinalMap[SharedConstants.HostIdType.VM_UUID.ordinal()] = 9;
    } catch (NoSuchFieldError ex) {
    }
    try {
      ordinalMap[SharedConstants.HostIdType.CONTAINER_ID.ordinal()] = 10;
    } catch (NoSuchFieldError ex) {
    }
    try {
      ordinalMap[SharedConstants.HostIdType.USER.ordinal()] = 11;
    } catch (NoSuchFieldError ex) {
    }
  }
}
