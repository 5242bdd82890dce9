/*
 * Routes EclipseLink session log entries to SLF4J loggers, one per EclipseLink log category plus
 * one extra, choosing the SLF4J level through a fixed map from EclipseLink's numeric levels. The
 * constructor builds the logger and level maps, so they exist before log or shouldLog runs. log
 * first asks shouldLog, then drops INFO entries, and drops TRACE and DEBUG entries outside one
 * namespace. For DEBUG entries it can add a second line of context tags and a filtered caller
 * stack; a log mode and a debug flag, both read once from system properties at class load, gate
 * that line. Every fixed string comes from decodeString, which reads tables that the static
 * initializer fills and caches each result.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.CompositeMDC;
import com.tellenix.lm.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.persistence.logging.AbstractSessionLog;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.StringUtils;

/**
 * Extends EclipseLink's AbstractSessionLog so a session can hand it SessionLogEntry objects
 * through log and query it through the shouldLog overloads.
 */
public class Slf4jSessionLog extends AbstractSessionLog {

  /**
   * Set once in the static initializer. It chooses which tags addContextTags adds and which prefix
   * ends the caller trace in collectCallerTrace.
   */
  private static final LogMode logMode;
  /**
   * Comes from Boolean.getBoolean, so it is true only when the named system property is the text
   * true in any case. It gates both the context line and all WARN output.
   */
  private static final boolean debugEnabled;

  /**
   * Assigned once in the static initializer from decoded table entries, after the tables are
   * filled.
   */
  public static final String defaultNamespace;
  public static final String queryNamespace;
  public static final String rootNamespace;

  /**
   * Falls back to LOG_NONE both when the property is absent and when its value names no LogMode
   * constant, so class loading never fails on a bad setting.
   */
  private static LogMode readLogModeProperty() {
    String modeName = System.getProperty(decodeString(-28158, -2270));
    if (modeName != null) {
      try {
        // Enum valueOf matches the exact, case-sensitive constant name. Any other text throws
        // IllegalArgumentException, which is swallowed here.
        return LogMode.valueOf(modeName);
      } catch (IllegalArgumentException ex) {
      }
    }
    return LogMode.LOG_NONE;
  }

  /**
   * True only for a frame whose method name and class name both equal one of two fixed pairs.
   * collectCallerTrace requires such a frame somewhere on the current stack.
   */
  private static boolean isLoggerFrame(StackTraceElement frame) {
    if (decodeString(-28148, 19895).equals(frame.getMethodName())
        && decodeString(-28155, 27569).equals(frame.getClassName())) {
      return true;
    }
    return decodeString(-28151, -10525).equals(frame.getMethodName())
        && decodeString(-28129, 4623).equals(frame.getClassName());
  }

  /**
   * Returns the chain of caller frames, as text, that log appends to a DEBUG entry. It is empty
   * when no frame accepted by isLoggerFrame is on the stack, and log then writes no extra line.
   */
  private static List<String> collectCallerTrace() {
    StackTraceElement[] frames = Thread.currentThread().getStackTrace();
    boolean loggerFrameFound = false;
    // Scans the whole stack before any filtering, so the matching frame may sit at any depth.
    for (StackTraceElement frame : frames) {
      if (isLoggerFrame(frame)) {
        loggerFrameFound = true;
        break;
      }
    }
    if (!loggerFrameFound) {
      return Collections.emptyList();
    }
    // LOG_COMPLETE selects one stop prefix and every other mode selects another. This decides how
    // far up the stack the trace reaches.
    String prefix =
        (logMode == LogMode.LOG_COMPLETE) ? decodeString(-28145, -25828) : decodeString(-28147, 25315);
    List<String> result = new ArrayList<>();
    // Drops the first five frames, the ones nearest this call at the top of the stack, and then
    // filters by class name.
    List<String> stack =
        Arrays.stream(frames)
            .skip(5)
            .filter(
                frame -> {
                  // Four fixed substring and prefix tests reject frames, and any frame whose class
                  // name is exactly in ignoredClassNames is also rejected.
                  if (frame.getClassName().contains(decodeString(-28127, 24228))) {
                    return false;
                  }
                  if (frame.getClassName().contains(decodeString(-28135, -10348))) {
                    return false;
                  }
                  if (frame.getClassName().startsWith(decodeString(-28121, 30152))) {
                    return false;
                  }
                  if (frame.getClassName().startsWith(decodeString(-28143, -5986))) {
                    return false;
                  }
                  return !ignoredClassNames.contains(frame.getClassName());
                })
            .map(frame -> frame.getClassName() + "" + frame.getMethodName())
            .collect(Collectors.toList());
    // Keeps frames up to and including the first whose text starts with the prefix. For filtered
    // frames A, B, C where only B matches, the result is A, B. If none matches, all filtered
    // frames are kept.
    for (String item : stack) {
      result.add(item);
      if (item.startsWith(prefix)) {
        break;
      }
    }
    return result;
  }

  /**
   * Adds tags for the DEBUG context line and returns whether that line should be written. It needs
   * debugEnabled and an entry namespace equal to one fixed value.
   */
  private static boolean addContextTags(SessionLogEntry entry, Set<String> tags) {
    if (!debugEnabled) {
      return false;
    }
    if (!decodeString(-28133, -3894).equals(entry.getNameSpace())) {
      return false;
    }
    // LOG_DEFAULT always qualifies with one tag. LOG_QUERY and LOG_COMPLETE add a tag either way,
    // but qualify only when the MDC holds the query item, which then adds a second tag.
    switch (logMode) {
      case LOG_NONE:
        return false;
      case LOG_DEFAULT:
        tags.add(decodeString(-28123, 24276));
        return true;
      case LOG_QUERY:
      case LOG_COMPLETE:
        tags.add(decodeString(-28137, 25625));
        boolean queryPresent = (MDC.get(CompositeMDC.MDCItem.QUERY.getLabel()) != null);
        if (queryPresent) {
          tags.add(decodeString(-28122, 2791));
        }
        return queryPresent;
    }
    // Reached by any LogMode constant not listed in the switch; Java also needs a return after a
    // switch statement over an enum.
    return false;
  }

  /**
   * Repeats the shouldLog check because callers may call log directly. Once past it, the entry's
   * own namespace selects the logger and levelOf selects the branch.
   */
  public void log(SessionLogEntry entry) {
    if (!shouldLog(entry.getLevel(), entry.getNameSpace())) {
      return;
    }
    Logger entryLogger = getLogger(entry.getNameSpace());
    LogLevel effectiveLevel = levelOf(entry.getLevel());
    // INFO entries are dropped here even when shouldLog accepted them, so the INFO case in the
    // switch below is never reached.
    if (effectiveLevel == LogLevel.INFO) {
      return;
    }
    // TRACE and DEBUG output is limited to one fixed namespace; entries from other namespaces at
    // these levels are discarded.
    if ((effectiveLevel == LogLevel.TRACE || effectiveLevel == LogLevel.DEBUG)
        && !decodeString(-28130, 8807).equals(entry.getNameSpace())) {
      return;
    }
    // The message is the supplement detail, then the formatted text, then, after a space, the
    // exception rendered by ExceptionUtil when one is attached.
    StringBuilder messageBuffer = new StringBuilder();
    messageBuffer.append(getSupplementDetailString(entry));
    messageBuffer.append(formatMessage(entry));
    if (entry.hasException()) {
      messageBuffer.append(' ').append(ExceptionUtil.toString(entry.getException()));
    }
    switch (effectiveLevel) {
      case TRACE:
        if (entryLogger.isTraceEnabled()) {
          entryLogger.trace(messageBuffer.toString());
        }
        break;
      case DEBUG:
        if (entryLogger.isDebugEnabled()) {
          entryLogger.debug(messageBuffer.toString());
          MDC.get(CompositeMDC.MDCItem.QUERY.getLabel());
          Set<String> tags = new HashSet<>();
          // After the main DEBUG line, a second line is written only when addContextTags qualifies
          // and the caller trace is not empty.
          if (addContextTags(entry, tags)) {
            List<String> callerStack = collectCallerTrace();
            if (!callerStack.isEmpty()) {
              String keyLine = String.join("", tags);
              String suffix = String.join(decodeString(-28126, -19190), callerStack);
              // The tags, a fixed separator and the trace frames joined by another fixed separator
              // go out as a separate debug call on the same logger.
              entryLogger.debug(keyLine + decodeString(-28159, 26894) + suffix);
            }
          }
        }
        break;
      case INFO:
        break;
      case WARN:
        // WARN output also needs debugEnabled, so with the flag off, warnings are dropped even
        // when the logger enables them.
        if (debugEnabled && entryLogger.isWarnEnabled()) {
          entryLogger.warn(messageBuffer.toString());
        }
        break;
      case ERROR:
        // ERROR needs no enabled check here because shouldLog already required isErrorEnabled for
        // this level and namespace.
        entryLogger.error(messageBuffer.toString());
        break;
      default:
        // disabled
        break;
    }
  }

  /**
   * Exact class names removed from the caller trace; assigned in the static initializer from
   * decoded entries.
   */
  private static final Set<String> ignoredClassNames;

  /**
   * Asks the SLF4J logger for the category whether the mapped level is enabled. Levels that map to
   * OFF, or to no entry, always return false.
   */
  public boolean shouldLog(int level, String category) {
    final Logger entryLogger = getLogger(category);
    switch (levelOf(level)) {
      case TRACE:
        return entryLogger.isTraceEnabled();
      case DEBUG:
        return entryLogger.isDebugEnabled();
      case INFO:
        return entryLogger.isInfoEnabled();
      case WARN:
        return entryLogger.isWarnEnabled();
      case ERROR:
        return entryLogger.isErrorEnabled();
      default:
        return false;
    }
  }

  /**
   * Uses the same fixed category that getLogger falls back to for blank or unknown categories.
   */
  public boolean shouldLog(int level) {
    return shouldLog(level, decodeString(-28144, 1646));
  }

  /**
   * shouldDisplayData is a Boolean field inherited from AbstractSessionLog; when it is unset
   * (null) this reports false.
   */
  public boolean shouldDisplayData() {
    return shouldDisplayData != null ? shouldDisplayData : false;
  }

  /**
   * Both maps must be built here because log and shouldLog read them with no null checks of their
   * own.
   */
  public Slf4jSessionLog() {
    this.initLoggers();
    this.initLevelMap();
  }

  /**
   * Registers one SLF4J logger for each EclipseLink category under a fixed prefix plus the
   * category name. It then registers one more category under a fixed logger name.
   */
  private void initLoggers() {
    for (String category : SessionLog.loggerCatagories) {
      this.registerLogger(category, decodeString(-28146, 26782) + category);
    }
    this.registerLogger(decodeString(-28132, 5075), decodeString(-28149, 25428));
  }

  /**
   * A later registration under the same category replaces the earlier logger in the map.
   */
  private void registerLogger(String category, String loggerName) {
    this.loggers.put(category, LoggerFactory.getLogger(loggerName));
  }

  /**
   * Blank or unregistered categories fall back to one fixed category, so every namespace resolves
   * to a registered logger name.
   */
  private Logger getLogger(String category) {
    if (!StringUtils.hasText(category) || !loggers.containsKey(category)) {
      category = decodeString(-28144, 1646);
    }
    return loggers.get(category);
  }

  /**
   * Any level missing from levelMap becomes OFF. For example 8, EclipseLink's OFF constant, and
   * negative values are never logged.
   */
  private LogLevel levelOf(Integer level) {
    LogLevel result = levelMap.get(level);
    if (result == null) {
      result = LogLevel.OFF;
    }
    return result;
  }

  /**
   * EclipseLink's SessionLog levels ALL, FINEST and FINER (0 to 2) map to TRACE, FINE (3) to
   * DEBUG, CONFIG and INFO (4, 5) to INFO, WARNING (6) to WARN and SEVERE (7) to ERROR.
   */
  private void initLevelMap() {
    levelMap = new HashMap<>();
    levelMap.put(0, LogLevel.TRACE);
    levelMap.put(1, LogLevel.TRACE);
    levelMap.put(2, LogLevel.TRACE);
    levelMap.put(3, LogLevel.DEBUG);
    levelMap.put(4, LogLevel.INFO);
    levelMap.put(5, LogLevel.INFO);
    levelMap.put(6, LogLevel.WARN);
    levelMap.put(7, LogLevel.ERROR);
  }

  /**
   * Per-instance map from EclipseLink category to SLF4J logger, filled by initLoggers.
   */
  private final Map<String, Logger> loggers = new HashMap<>();
  private Map<Integer, LogLevel> levelMap;

  // Decodes the table entry selected by marker with the given seed and caches the result.
  private static String decodeString(int marker, int seed) {
    // Maps the marker to a 16-bit table index. It must land within the 41 entries of
    // decodedStrings and decodedCache.
    int offset = (marker ^ 0xffff9205) & 65535;
    // Each index is decoded only once; later calls with the same marker return the cached value.
    if (decodedCache[offset] == null) {
      char[] arr = decodedStrings[offset].toCharArray();
      int base;
      // The low byte of the stored entry's first char selects a base from a fixed table; values
      // outside 0 to 254 use the default. That first char is itself decoded by the loop below.
      switch (arr[0] & 0xff) {
            case 0: base = 197; break;
            case 1: base = 117; break;
            case 2: base = 188; break;
            case 3: base = 96; break;
            case 4: base = 55; break;
            case 5: base = 85; break;
            case 6: base = 56; break;
            case 7: base = 114; break;
            case 8: base = 151; break;
            case 9: base = 121; break;
            case 10: base = 170; break;
            case 11: base = 160; break;
            case 12: base = 98; break;
            case 13: base = 171; break;
            case 14: base = 80; break;
            case 15: base = 18; break;
            case 16: base = 111; break;
            case 17: base = 119; break;
            case 18: base = 192; break;
            case 19: base = 124; break;
            case 20: base = 44; break;
            case 21: base = 218; break;
            case 22: base = 99; break;
            case 23: base = 90; break;
            case 24: base = 224; break;
            case 25: base = 248; break;
            case 26: base = 97; break;
            case 27: base = 203; break;
            case 28: base = 221; break;
            case 29: base = 100; break;
            case 30: base = 159; break;
            case 31: base = 189; break;
            case 32: base = 102; break;
            case 33: base = 46; break;
            case 34: base = 246; break;
            case 35: base = 173; break;
            case 36: base = 71; break;
            case 37: base = 36; break;
            case 38: base = 161; break;
            case 39: base = 107; break;
            case 40: base = 87; break;
            case 41: base = 177; break;
            case 42: base = 91; break;
            case 43: base = 73; break;
            case 44: base = 88; break;
            case 45: base = 42; break;
            case 46: base = 128; break;
            case 47: base = 133; break;
            case 48: base = 241; break;
            case 49: base = 167; break;
            case 50: base = 145; break;
            case 51: base = 110; break;
            case 52: base = 236; break;
            case 53: base = 74; break;
            case 54: base = 253; break;
            case 55: base = 78; break;
            case 56: base = 201; break;
            case 57: base = 138; break;
            case 58: base = 211; break;
            case 59: base = 219; break;
            case 60: base = 213; break;
            case 61: base = 209; break;
            case 62: base = 164; break;
            case 63: base = 30; break;
            case 64: base = 72; break;
            case 65: base = 220; break;
            case 66: base = 45; break;
            case 67: base = 247; break;
            case 68: base = 5; break;
            case 69: base = 229; break;
            case 70: base = 31; break;
            case 71: base = 185; break;
            case 72: base = 37; break;
            case 73: base = 94; break;
            case 74: base = 149; break;
            case 75: base = 38; break;
            case 76: base = 193; break;
            case 77: base = 231; break;
            case 78: base = 20; break;
            case 79: base = 51; break;
            case 80: base = 61; break;
            case 81: base = 15; break;
            case 82: base = 112; break;
            case 83: base = 58; break;
            case 84: base = 83; break;
            case 85: base = 196; break;
            case 86: base = 162; break;
            case 87: base = 216; break;
            case 88: base = 178; break;
            case 89: base = 95; break;
            case 90: base = 81; break;
            case 91: base = 47; break;
            case 92: base = 129; break;
            case 93: base = 93; break;
            case 94: base = 206; break;
            case 95: base = 64; break;
            case 96: base = 205; break;
            case 97: base = 223; break;
            case 98: base = 237; break;
            case 99: base = 57; break;
            case 100: base = 175; break;
            case 101: base = 86; break;
            case 102: base = 166; break;
            case 103: base = 154; break;
            case 104: base = 23; break;
            case 105: base = 232; break;
            case 106: base = 70; break;
            case 107: base = 125; break;
            case 108: base = 210; break;
            case 109: base = 234; break;
            case 110: base = 140; break;
            case 111: base = 54; break;
            case 112: base = 7; break;
            case 113: base = 35; break;
            case 114: base = 22; break;
            case 115: base = 105; break;
            case 116: base = 135; break;
            case 117: base = 238; break;
            case 118: base = 27; break;
            case 119: base = 227; break;
            case 120: base = 191; break;
            case 121: base = 228; break;
            case 122: base = 254; break;
            case 123: base = 126; break;
            case 124: base = 13; break;
            case 125: base = 137; break;
            case 126: base = 65; break;
            case 127: base = 53; break;
            case 128: base = 106; break;
            case 129: base = 174; break;
            case 130: base = 136; break;
            case 131: base = 2; break;
            case 132: base = 0; break;
            case 133: base = 249; break;
            case 134: base = 242; break;
            case 135: base = 4; break;
            case 136: base = 62; break;
            case 137: base = 217; break;
            case 138: base = 101; break;
            case 139: base = 39; break;
            case 140: base = 75; break;
            case 141: base = 226; break;
            case 142: base = 84; break;
            case 143: base = 146; break;
            case 144: base = 240; break;
            case 145: base = 155; break;
            case 146: base = 186; break;
            case 147: base = 59; break;
            case 148: base = 245; break;
            case 149: base = 235; break;
            case 150: base = 202; break;
            case 151: base = 10; break;
            case 152: base = 199; break;
            case 153: base = 29; break;
            case 154: base = 255; break;
            case 155: base = 163; break;
            case 156: base = 208; break;
            case 157: base = 14; break;
            case 158: base = 153; break;
            case 159: base = 215; break;
            case 160: base = 17; break;
            case 161: base = 123; break;
            case 162: base = 116; break;
            case 163: base = 156; break;
            case 164: base = 60; break;
            case 165: base = 34; break;
            case 166: base = 41; break;
            case 167: base = 134; break;
            case 168: base = 122; break;
            case 169: base = 77; break;
            case 170: base = 19; break;
            case 171: base = 82; break;
            case 172: base = 142; break;
            case 173: base = 244; break;
            case 174: base = 194; break;
            case 175: base = 49; break;
            case 176: base = 157; break;
            case 177: base = 89; break;
            case 178: base = 222; break;
            case 179: base = 76; break;
            case 180: base = 69; break;
            case 181: base = 50; break;
            case 182: base = 169; break;
            case 183: base = 103; break;
            case 184: base = 115; break;
            case 185: base = 179; break;
            case 186: base = 204; break;
            case 187: base = 63; break;
            case 188: base = 113; break;
            case 189: base = 40; break;
            case 190: base = 12; break;
            case 191: base = 239; break;
            case 192: base = 21; break;
            case 193: base = 24; break;
            case 194: base = 180; break;
            case 195: base = 195; break;
            case 196: base = 172; break;
            case 197: base = 8; break;
            case 198: base = 52; break;
            case 199: base = 230; break;
            case 200: base = 92; break;
            case 201: base = 252; break;
            case 202: base = 212; break;
            case 203: base = 176; break;
            case 204: base = 168; break;
            case 205: base = 120; break;
            case 206: base = 198; break;
            case 207: base = 79; break;
            case 208: base = 184; break;
            case 209: base = 48; break;
            case 210: base = 250; break;
            case 211: base = 67; break;
            case 212: base = 144; break;
            case 213: base = 132; break;
            case 214: base = 158; break;
            case 215: base = 187; break;
            case 216: base = 214; break;
            case 217: base = 148; break;
            case 218: base = 233; break;
            case 219: base = 130; break;
            case 220: base = 251; break;
            case 221: base = 9; break;
            case 222: base = 118; break;
            case 223: base = 190; break;
            case 224: base = 141; break;
            case 225: base = 131; break;
            case 226: base = 127; break;
            case 227: base = 183; break;
            case 228: base = 16; break;
            case 229: base = 182; break;
            case 230: base = 109; break;
            case 231: base = 6; break;
            case 232: base = 225; break;
            case 233: base = 165; break;
            case 234: base = 68; break;
            case 235: base = 43; break;
            case 236: base = 33; break;
            case 237: base = 1; break;
            case 238: base = 152; break;
            case 239: base = 243; break;
            case 240: base = 200; break;
            case 241: base = 28; break;
            case 242: base = 3; break;
            case 243: base = 104; break;
            case 244: base = 150; break;
            case 245: base = 66; break;
            case 246: base = 25; break;
            case 247: base = 147; break;
            case 248: base = 32; break;
            case 249: base = 108; break;
            case 250: base = 26; break;
            case 251: base = 181; break;
            case 252: base = 143; break;
            case 253: base = 207; break;
            case 254: base = 139; break;
        default: base = 11; break;
      }
      // The low byte of seed minus base, wrapped into 0 to 255. With a low byte of 10 and a base
      // of 30 this gives -20, then 236.
      int key1 = (seed & 0xff) - base;
      if (key1 < 0) {
        key1 += 256;
      }
      // The second key does the same with bits 8 to 15 of seed.
      int key2 = ((seed & 0xffff) >>> 8) - base;
      if (key2 < 0) {
        key2 += 256;
      }
      // Even positions use key1 and odd positions use key2, so the two keys evolve independently.
      for (int i = 0; i < arr.length; i++) {
        if (i % 2 == 0) {
          arr[i] = (char) (arr[i] ^ key1);
          // Rotates the key right by three bits within a byte and mixes in the decoded char. Each
          // later char therefore depends on every earlier char of the same parity.
          key1 = ((key1 >>> 3 | key1 << 5) ^ arr[i]) & 0xff;
        } else {
          arr[i] = (char) (arr[i] ^ key2);
          key2 = ((key2 >>> 3 | key2 << 5) ^ arr[i]) & 0xff;
        }
      }
      // Interned, so repeated decodes of equal text share one String instance.
      decodedCache[offset] = (new String(arr)).intern();
    }
    return decodedCache[offset];
  }

  /**
   * Both arrays have 41 slots, one per packed segment, and the index from decodeString addresses
   * the same slot in each.
   */
  private static final String[] decodedStrings = new String[41];
  private static final String[] decodedCache = new String[41];

  // Unpacks the length-prefixed segments of the two packed tables into decodedStrings,
  // then initializes the constants that depend on decodeString.
  static {
    // Each table holds segments, and every segment after the first is preceded by a char giving
    // its length. The loop stores each decoded segment in the next slot of decodedStrings.
    String packed = "";
    int total = packed.length();
    // The char '0' has code 48, so the first segment of the first table is taken to be 48 chars
    // long.
    int segLen = '0';
    // Starting at -1 lets the pos++ at the top of the loop land on 0. Later passes step from a
    // length char to the segment after it.
    int pos = -1;
    int idx = 0;
    int cipherBase = 91;
    boolean secondPart = false;
    while (true) {
      pos++;
      char[] buffer = packed.substring(pos, pos + segLen).toCharArray();
      int j = 0;
      do {
        int kL;
        // The XOR mask cycles through seven fixed values by position modulo 7, each combined with
        // the table's cipherBase.
        switch (j % 7) {
          case 0: kL = 44; break;
          case 1: kL = 47; break;
          case 2: kL = 90; break;
          case 3: kL = 49; break;
          case 4: kL = 99; break;
          case 5: kL = 15; break;
          default: kL = 112; break;
        }
        buffer[j] = (char) (buffer[j] ^ (cipherBase ^ kL));
        j++;
      } while (j < buffer.length);
      // idx is not reset between tables, so the second table's segments continue numbering after
      // the first's.
      decodedStrings[idx++] = (new String(buffer)).intern();
      // Moves past the segment. If text remains, the char there gives the next segment's length.
      if ((pos += segLen) < total) {
        segLen = packed.charAt(pos);
        continue;
      }
      // The loop ends only after the second table is exhausted.
      if (secondPart) {
        break;
      }
      packed = "";
      total = packed.length();
      // The second table starts with a two-char first segment and uses a different cipherBase.
      segLen = 2;
      pos = -1;
      cipherBase = 87;
      secondPart = true;
    }
    // These assignments must follow the loop because decodeString reads decodedStrings.
    rootNamespace = decodeString(-28140, -31750);
    defaultNamespace = decodeString(-28154, -8155);
    queryNamespace = decodeString(-28150, -15866);
    // Read once at class load, so changing either system property later has no effect on this
    // class.
    logMode = readLogModeProperty();
    debugEnabled = Boolean.getBoolean(decodeString(-28139, 17994));
    // Fifteen exact class names that collectCallerTrace drops from every caller trace.
    ignoredClassNames = new HashSet<>(
        Arrays.asList(
            decodeString(-28142, -2158),
            decodeString(-28124, 10716),
            decodeString(-28153, -10268),
            decodeString(-28152, -6688),
            decodeString(-28136, -32228),
            decodeString(-28160, 4847),
            decodeString(-28138, -12550),
            decodeString(-28115, -15633),
            decodeString(-28157, -12692),
            decodeString(-28131, -6025),
            decodeString(-28125, 9648),
            decodeString(-28141, -22418),
            decodeString(-28134, -2491),
            decodeString(-28128, -24305),
            decodeString(-28156, 19219)
        )
    );
  }

}
