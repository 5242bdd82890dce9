/*
 * Parses a host id expression into a HostId, which hostid() returns. Null or empty input leaves it
 * null. Two parts give an id typed by the lowercased second part with the first part as value, and
 * one part gives a STRING id. Any other count, or a FlxException from HostId, ends in
 * CmdlineOptionImpl.errExit.
 */
package com.tellenix.glservice.main;

import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;

/*
*************************************************************************
* CmdlineOptionImpl$ParsedHostid represents a parsed hostid expression
*************************************************************************
*/ 
class CmdlineOptionImpl$ParsedHostid {
  private HostId hid;
  private static final String hostErrorPrefix;

  static {
    // decode the error message prefix
    char[] chars = "".toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 7) {
        case 0: key = 121; break;
        case 1: key = 72; break;
        case 2: key = 29; break;
        case 3: key = 54; break;
        case 4: key = 98; break;
        case 5: key = 29; break;
        default: key = 19; break;
      }
      // Each char is XORed with 45 XOR a key picked by index mod 7, so the key pattern repeats
      // every seven characters.
      chars[index] = (char) (chars[index] ^ (45 ^ key));
    }
    hostErrorPrefix = new String(chars).intern();
  }

  public CmdlineOptionImpl$ParsedHostid(String hostExpression) {
    hid = null;
    if (hostExpression==null || hostExpression.isEmpty()) {
      return;
    }
    try {
      String parts[] = hostExpression.trim().split("");
      if (parts.length==2) {
        hid = HostId.newInstance(HostId.parseIdType(parts[1].toLowerCase()), parts[0]);
        return;
      }
      if (parts.length==1) {
        hid = HostId.newInstance(SharedConstants.HostIdType.STRING, parts[0]);
        return;
      }
      throw new FlxException(hostErrorPrefix+hostExpression);
    } catch (FlxException e) {
      // The FlxException thrown above is caught here too, so a bad part count also reaches
      // errExit.
      CmdlineOptionImpl.errExit(ExceptionUtil.toString(e));
    }
  }

  /**
   * Returns null when the constructor received a null or empty expression.
   */
  HostId hostid() { return hid;}
}
