package com.tellenix.glservice.main;

import com.tellenix.glservice.configuration.VersionInfoImpl;
import com.tellenix.glservice.interfaces.configuration.VersionInfo;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * CmdlineOptionImpl$VersionException represents a usage exception that is to be treated as information: exceptional way to print version info.
 */
public class CmdlineOptionImpl$VersionException extends CmdlineOptionImpl$UsageException {
  private static final String[] versionLines;

  static {
    // decode the version text lines, packed as length-prefixed chunks in two blocks
    String[] lines = new String[7];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\u0002';
    int position = -1;
    int seed = 77;
    boolean secondBlock = false;
    while (packed.length() > 0) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      for (int index = 0; index < chars.length; index++) {
        int key;
        switch (index % 7) {
          case 0: key = 80; break;
          case 1: key = 7; break;
          case 2: key = 18; break;
          case 3: key = 50; break;
          case 4: key = 103; break;
          case 5: key = 38; break;
          default: key = 37; break;
        }
        chars[index] = (char) (chars[index] ^ (seed ^ key));
      }
      lines[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      if (secondBlock) {
        break;
      }
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u0002';
      position = -1;
      seed = 87;
      secondBlock = true;
    }
    versionLines = lines;
  }

  @Override
  public void print() {
    try {
      VersionInfo versionInfo = new VersionInfoImpl();
      System.err.println("");
      System.err.println(versionLines[2]+versionInfo.getVersion()+versionLines[0]);
      System.err.println(versionLines[4]+versionInfo.getVersionDetail()+versionLines[5]);
      Date blttime = versionInfo.getBuildTime();
      if (blttime!=null)
        System.err.println(versionLines[1]+DateFormatUtils.formatUTC(blttime, versionLines[3])+'\"');
      System.err.println("");
    } catch (Exception e) {
      System.err.println(versionLines[6]);
    }
  }
}
