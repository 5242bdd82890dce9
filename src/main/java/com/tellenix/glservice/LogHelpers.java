package com.tellenix.glservice;

import com.tellenix.glservice.exceptions.ServiceBusyDataAccessException;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.FeatureSync;
import com.tellenix.lm.binary.MeteredFeature;
import com.tellenix.lm.binary.Record.PrintMode;
import com.tellenix.lm.binary.ServedFeature;
import com.tellenix.lm.binary.SyncAcknowledgmentRecord;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.SyncRequestRecord;

import javax.annotation.Nonnull;
import javax.persistence.OptimisticLockException;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.indirection.ValueHolderInterface;
import org.slf4j.Logger;
import org.springframework.orm.jpa.JpaSystemException;

public class LogHelpers {
  private static final boolean verboseLogging;
  private static final boolean detailedLogging;

  private static final String emptyString = "";

  // Guard state consulted by several methods; a null value changes which output paths they take.
  private static int[] guardState;

  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  // Builds the encoded string table and reads the logging switches.
  static {
    String[] table = new String[71];
    setGuardState(new int[2]);
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char partLength = '\u0004';
    int position = -1;
    int key = 78;
    boolean lastPart = false;
    while (true) {
      if (dataLength == 0) break;
      position++;
      final char[] chars = data.substring(position, position + partLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 52;
            break;
          case 1:
            mask = 82;
            break;
          case 2:
            mask = 31;
            break;
          case 3:
            mask = 62;
            break;
          case 4:
            mask = 33;
            break;
          case 5:
            mask = 25;
            break;
          default:
            mask = 17;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      table[count++] = new String(chars).intern();
      position += partLength;
      if (position < dataLength) {
        partLength = data.charAt(position);
        continue;
      }
      if (lastPart) {
        break;
      }
      data = "";
      dataLength = "".length();
      partLength = '\b';
      position = -1;
      key = 68;
      lastPart = true;
    }
    encodedStrings = table;
    decodedStrings = new String[71];
    verboseLogging = Boolean.getBoolean(decodeString(3782, -20895));
    detailedLogging = Boolean.getBoolean(decodeString(3827, 19584));
  }

  /**
   * Log the value of a field that is not a String only if one exists.
   * If the field is null, don't show it.
   * If the field is not null, display both tag and value.
   */
  public static String logNonNull(@Nonnull String tag, Object value) {
    final String suffix = "";
    if (value != null)
      return decodeString(3839, 29864) + tag + suffix + value;
    else
      return emptyString;
  }

  /**
   * Log the value of a String field only if the string is not null or empty.
   */
  public static String logNonNull(@Nonnull String tag, String value) {
    if (value != null && !value.isEmpty())
      return decodeString(3778, 6097) + tag + "" + value;
    else
      return emptyString;
  }

  public static String logInstance(GlsServerInstance instance) {
    if (instance != null) {
      if (verboseLogging)
        return decodeString(3812, -15348) + instance;
      else {
        String instanceId = instance.getServerInstanceId();
        return decodeString(3803, 31759) + instanceId;
      }
    } else {
      return decodeString(3807, -17835);
    }
  }

  public static String logFeature(GlsFeature feature) {
    if (feature == null) return "";
    if (feature instanceof ValueHolderInterface) {
        ValueHolderInterface vhi = (ValueHolderInterface)feature;
        if (!vhi.isInstantiated()) return decodeString(3826, 22475);
    }
    if (verboseLogging) {
      return decodeString(3789, 32434) + feature;
    }
    else {
      return MessageFormat.format(decodeString(3788, 24446),
        feature.getFeatureName(),
        feature.getFeatureVersion(),
        feature.getFeatureCount(),
        feature.getFeatureId());
    }
  }

  public static String featureCountsToString(GlsFeature feature) {
    if (feature == null) return "";
    if (feature instanceof ValueHolderInterface) {
        ValueHolderInterface vhi = (ValueHolderInterface)feature;
        if (!vhi.isInstantiated()) return decodeString(3781, -1674);
    }
    if (verboseLogging) {
      return decodeString(3767, -32747) + feature;
    } else {
      return MessageFormat.format(decodeString(3802, -4906),
        feature.getFeatureName(),
        feature.getFeatureVersion(),
        feature.getFeatureCount(),
        feature.getFeatureId(), 
        feature.getUsed());
    }
  }

  public static String logClient(GlsClient client) {
    if (client == null) return decodeString(3761, -8823);
    if (client instanceof ValueHolderInterface) {
        ValueHolderInterface vhi = (ValueHolderInterface)client;
        if (!vhi.isInstantiated()) return decodeString(3821, 30591);
    }
    if (verboseLogging) {
      return decodeString(3810, -28220) + client;
    } else {
      final Long clientId = client.getId();
      final String clientHostId = String.valueOf(client.getRequestHostid());
      return decodeString(3790, -28702) + clientId + decodeString(3766, -26494) + clientHostId + "";
    }
  }

  public static String logFeatureSlice(GlsFeatureSlice resource) {
    if (resource != null) {
      return decodeString(3795, -2604) + resource.getFeatureName() + " " + resource.getFeatureVersion() + " " + resource.getSlice() + "";
    } else {
      return decodeString(3815, -3018);
    }
  }

  public static String logUsage(GlsUsage usage) {
    if (usage == null) return "";
    if (verboseLogging) {
      return decodeString(3811, -16283) + usage.toString();
    } else {
      final String id = Objects.toString(usage.getId());
      return decodeString(3805, 30297) + id;
    }
  }

  public static String logUsageFeatureView(List<GlsUsage> usages) {
    final int[] guard = getGuardState();
    if (usages != null && !usages.isEmpty()) {
      StringBuilder builder = new StringBuilder("");
      for(GlsUsage usage: usages) {
        if (guard == null) return builder.toString();
        if (builder.length() > 1) builder.append(' ');
        final GlsFeature feature = usage.getFeature();
        builder.append(decodeString(3823, -13860));
        builder.append(decodeString(3799, -32546));
        builder.append(feature.getFeatureName());
        builder.append(decodeString(3787, 23531));
        builder.append(feature.getFeatureVersion());
        builder.append(']');
        builder.append(decodeString(3764, -23623));
        builder.append(usage.getUsageKind());
        builder.append(decodeString(3791, -19705));
        builder.append(usage.getUseCount());
      }
      builder.append(']');
      
      return builder.toString();
    } else {
      return decodeString(3798, 31490);
    }
  }

  /**
   * Log the full stack trace of an exception at trace level for advanced debugging.
   */
  public static void logCompleteException(Logger log, String message, Throwable exception) {
    String stackTrace = Arrays.stream(exception.getStackTrace()).map(Objects::toString).collect(Collectors.joining("\n"));
    log.trace(message + decodeString(3797, -1680) + stackTrace);
  }

  /**
   * For logging purposes, obscure exceptions of certain types,
   * translating them into more readable textual representation.
   * 
   * @param exception
   * @return textual representation of the exception for logging
   */
  public static String sanitizeLogException(Throwable exception) {

    if (exception instanceof ServiceBusyDataAccessException) {
      return decodeString(3828, 21007);
    }

    if (exception instanceof DatabaseException) {
      DatabaseException dex = (DatabaseException) exception;
      if (dex.isCommunicationFailure())
        return decodeString(3796, 32215);
      else
        return decodeString(3818, -3356);
    }

    if (exception instanceof JpaSystemException) {
      return decodeString(3833, -2666);
    }

    if (exception instanceof OptimisticLockException
        || exception instanceof org.eclipse.persistence.exceptions.OptimisticLockException) {
      return decodeString(3822, 2288);
    }

    String simpleName = exception.getClass().getSimpleName();
    if (decodeString(3830, 6787).equals(simpleName)) {
      return decodeString(3809, -17381);
    }

    return ExceptionUtil.toString(exception);
  }

  /**
   * For exceptions that likely carry useful database-related exception messages, log them as warnings.
   */
  public static void logPossibleDatabaseException(Logger log, String message, Throwable throwable) {
    final int[] guard = getGuardState();
    if (throwable instanceof ServiceBusyDataAccessException) {
      return;
    }

    if (throwable instanceof DatabaseException) {
      DatabaseException dex = (DatabaseException) throwable;
      if (dex.isCommunicationFailure())
        return;
      if (log.isTraceEnabled()) {
        logCompleteException(log, message, throwable);
        if (guard != null) return;
      }
      String msg = ExceptionUtil.toString(throwable);
      log.warn(message + decodeString(3808, -29754) + msg);
      if (guard != null) return;
    }

    if (throwable instanceof JpaSystemException) {
      JpaSystemException jsex = (JpaSystemException) throwable;
      if (log.isTraceEnabled()) {
        String msg = String.valueOf(jsex.getRootCause());
        log.warn(message + decodeString(3808, -29754) + msg);
        if (guard != null) return;
      }
    }

    if (log.isTraceEnabled()) {
      logCompleteException(log, message, throwable);
      if (guard != null) return;
    }
    String msg = ExceptionUtil.toString(throwable);
    log.warn(message + decodeString(3808, -29754) + msg);
  }

  public static void logCapabilityRequest(FormatLogger log, CapabilityRequestRecord request) {
    logCapabilityRequest(log, request, decodeString(3806, 18482));
  }

  public static void logCapabilityRequest(FormatLogger log, CapabilityRequestRecord request, String prefix) {
    final int[] guard = getGuardState();
    if (log.isDebugEnabled()) {
      if (detailedLogging) {
        log.debug(request.toString(PrintMode.COMPACT));
        if (guard != null) return;
      }
      log.debug(toString(request, prefix));
    }
  }

  public static String toString(Dictionary d) {
    if (d == null) return emptyString;
    if (d.size() == 0) return decodeString(3814, -31114);
    return "" + d.toString().replace('\n', ' ').trim() + "";
  }

  public static String toString(Feature feature) {
    StringBuilder sb = new StringBuilder();
    final int[] guard = getGuardState();
    sb.append(feature.getName());
    sb.append(' ');

    sb.append(feature.getVersion());
    sb.append(' ');

    if (feature.isUncounted() && feature instanceof ServedFeature && feature.getLongCount() == 0) {
      sb.append(decodeString(3804, -13501));
      if (guard == null) {
        sb.append(feature.getLongCount());
      }
    } else {
      sb.append(feature.getLongCount());
    }

    sb.append(decodeString(3819, 11377));
    sb.append(feature.getFeatureId());
    sb.append(' ');
    boolean permanent = feature.isPermanent();
    if (permanent) {
      sb.append(decodeString(3794, 17986));
    }
    if (!permanent || guard == null) {
      sb.append(decodeString(3777, -30369));
      sb.append(feature.getExpirationDate());
    }

    String featureStr = sb.toString();
    if (FormatLogger.getGuardState() == null) {
      setGuardState(new int[2]);
    }

    return featureStr;
  }

  private static String activationIdRep(ActivationId aId) {
    final StringBuilder sb = new StringBuilder("");
    sb.append(aId.getId());
    sb.append(' ');
    sb.append(aId.getCopies());
    sb.append(']');
    return sb.toString();
  }

  private static String toString(FeatureInfo fi) {
    final StringBuilder sb = new StringBuilder("");
    sb.append(fi.getName());
    sb.append(' ');
    sb.append(fi.getVersion());
    sb.append(' ');
    sb.append(fi.getLongCount());

    if (fi.getPartial()) {
      sb.append(decodeString(3792, 17084));
    }
    sb.append(']');
    sb.append(']');
    return sb.toString();
  }

  private static String borrowRep(CapabilityRequestRecord request) {
    return request.getBorrowInterval() + "";
  }

  private static String granularityRep(CapabilityRequestRecord request) {
    final SharedConstants.ExpirationUnits units = request.getBorrowGranularity();
    return units != null ? units.name().toLowerCase() + decodeString(3785, 12629) : decodeString(3837, -19033);
  }

  /**
   * Extract data from CapabilityRequestRecord into a single-line representation.
   * Should be displayed or suitable logged by the caller.
   * 
   * @param request CapabilityRequestRecord to display
   * @return String representation of the request
   */
  public static String toString(CapabilityRequestRecord request, String prefix) {
    final StringBuilder sb = new StringBuilder(decodeString(3776, 15609));
    final int[] guard = getGuardState();

    sb.append(request.getSourceHostId());
    sb.append(decodeString(3763, -28965));
    FeatureInfo[] features = request.getDesiredFeatures();
    if (features != null && features.length != 0) {
      sb.append(Arrays.stream(features).map(LogHelpers::toString).collect(Collectors.joining("","","")));
      if (guard == null) {
        FormatLogger.setGuardState(new FormatLogger[4]);
        sb.append(decodeString(3829, 8881));
      }
    } else {
      sb.append(decodeString(3829, 8881));
    }

    sb.append(',');
    if (request.haveFeatureSelectorDictionary()) {
      Dictionary dictionary = request.getFeatureSelectorDictionary();
      sb.append(decodeString(3835, 16241)).append(toString(dictionary)).append(decodeString(3778, 6097));
    }

    Dictionary vendors = request.getVendorDictionary();
    if (vendors != null && vendors.size() > 0) {
      sb.append(decodeString(3793, -23875)).append(toString(vendors)).append(decodeString(3778, 6097));
    }

    sb.append(decodeString(3786, 22294));
    sb.append(borrowRep(request));
    sb.append(decodeString(3780, -10229));
    sb.append(granularityRep(request));

    String correlation = request.getCorrelationId();
    if (null != correlation) {
      sb.append(decodeString(3816, -9442));
      sb.append(correlation);
    }

    String acquisitionId = request.getAcquisitionId();
    if (null != acquisitionId) {
      sb.append(decodeString(3838, -29508));
      sb.append(acquisitionId);
    }

    sb.append(decodeString(3801, -28953));
    sb.append(request.isIncremental());

    sb.append(decodeString(3831, -12857));
    SharedConstants.RequestOperation requestOperation = request.getRequestOperation();
    sb.append(requestOperation);
    if (requestOperation == SharedConstants.RequestOperation.PREVIEW) {
      sb.append(decodeString(3820, -8167));
      sb.append(request.isRequestAll());
    }

    sb.append(decodeString(3762, -6409));
    sb.append(request.isResponseForced());

    sb.append(decodeString(3783, -28462));
    ActivationId[] activationIds = request.getActivationIds();
    String activationIdsRep;
    if (activationIds != null) {
      activationIdsRep = Arrays.stream(activationIds).map(LogHelpers::activationIdRep)
          .collect(Collectors.joining("","",""));
      if (guard == null) {
        activationIdsRep = decodeString(3829, 8881);
      }
    } else {
      activationIdsRep = decodeString(3829, 8881);
    }
    sb.append(activationIdsRep);

    if (prefix != null) {
      sb.append(decodeString(3832, -2350)).append(prefix);
    }

    if (request.haveFeatureSelectorDictionary()) {
      sb.append(decodeString(3834, -1225)).append(
          request.getFeatureSelectorDictionary().toString().replace("\n", ""));
    }

    sb.append(']');
    
    return sb.toString();
  }

  public static String toString(CapabilityResponseRecord response) {
    final Feature[] fs = response.getFeatures();
    String features;
    if (fs != null && fs.length != 0) {
      features = Arrays.stream(fs).map(LogHelpers::toString).collect(Collectors.joining("","",""));
    } else {
      features = decodeString(3829, 8881);
    }

    // log string containing all data present in response
    String str = MessageFormat.format(decodeString(3817, -13910),
        response.getLifetime(),
        TimestampFormatter.format(response.getLastUpdateTimestamp()),
        features,
        response.getStatusList());

    return str;
  }

  public static void logCapabilityResponse(FormatLogger log, CapabilityResponseRecord response) {
    final int[] guard = getGuardState();
    if (log.isDebugEnabled()) {
      if (detailedLogging) {
        log.debug(response.toString(PrintMode.COMPACT));
        if (guard != null) return;
      }
      log.fmtDebug(decodeString(3779, 8312), toString(response));
    }
  }

  public static String toString(SyncMessageRecord syncMessage) {
    String str;
    if (syncMessage.hasClients()) {
      str = MessageFormat.format(decodeString(3800, -5807),
        TimestampFormatter.format(syncMessage.getLastSyncTime()),
        syncMessage.isOffline(),
        Arrays.stream(syncMessage.getClients()).map((cs) -> cs.getClientHostId().toString()).collect(Collectors.toList()));
    }
    else {
      str = MessageFormat.format(decodeString(3813, 20625),
        TimestampFormatter.format(syncMessage.getLastSyncTime()),
        syncMessage.isOffline());
    }
    return str;
  }

  public static void logSyncMessage(FormatLogger log, SyncMessageRecord syncMessage) {
    final int[] guard = getGuardState();
    if (log.isDebugEnabled()) {
      if (detailedLogging) {
        log.debug(syncMessage.toString(PrintMode.COMPACT));
        if (guard != null) return;
      }
      log.debug(toString(syncMessage));
    }
  }

  public static void logSyncAcknowledgement(FormatLogger log, SyncAcknowledgmentRecord response) {
    final int[] guard = getGuardState();
    if (log.isDebugEnabled()) {
      if (detailedLogging) {
        log.debug(response.toString(PrintMode.COMPACT));
        if (guard != null) return;
      }
      log.fmtDebug(decodeString(3836, -11789), TimestampFormatter.format(response.getLastSyncTime()));
    }
  }

  public static void logSyncRequestRecord(FormatLogger log, SyncRequestRecord response) {
    final int[] guard = getGuardState();
    if (log.isDebugEnabled()) {
      if (detailedLogging) {
        log.debug(response.toString(PrintMode.COMPACT));
        if (guard != null) return;
      }
      log.fmtDebug(decodeString(3824, -2137),
        TimestampFormatter.format(response.getLastSyncTime()),
        response.getMaxRecords(),
        response.isActivationSummaryRequired(),
        response.isMeteredUsageSummaryRequired());
    }
  }

  public static String toString(FeatureSync f) {
      return "" + f.getName() + " " + f.getVersion() + " " + f.getLongCount() + "";
  }

  public static String toString(MeteredFeature f) {
      return "" + f.getName() + " " + f.getVersion() + " " + f.getCount() + "";
  }

  private static String toString(FeatureSync[] features, String tag) {
    StringBuilder sb = new StringBuilder();
    if (features != null && features.length > 0) {
        if (tag != null && !tag.isEmpty()) {
          sb.append(tag);
          sb.append(decodeString(3808, -29754));
        }
        sb.append(Arrays.stream(features).map(LogHelpers::toString).collect(Collectors.joining(" ")));
    }
    return sb.toString();
  }

  private static String toString(MeteredFeature[] features, String tag) {
    StringBuilder sb = new StringBuilder();
    if (features != null && features.length > 0) {
        if (tag != null && !tag.isEmpty()) {
          sb.append(tag);
          sb.append(decodeString(3808, -29754));
        }
        sb.append(Arrays.stream(features).map(LogHelpers::toString).collect(Collectors.joining(" ")));
    }
    return sb.toString();
  }

  public static void logClientSync(FormatLogger log, final String tag, final ClientSync cs) {
      final int[] guard = getGuardState();
      if (log.isDebugEnabled()) {
        if (detailedLogging) {
          log.debug(cs.toString(PrintMode.COMPACT));
          if (guard != null) return;
        }
        final String pfx;
        if (tag == null || tag.isEmpty()) {
            pfx = "";
        } else {
            pfx = tag + decodeString(3808, -29754);
        }
        log.fmtDebug(decodeString(3765, -27565),
            pfx, cs.getClientId(), 
            cs.getServedStatus(), cs.getRequestOperation(),
            toString(cs.getConcurrentFeatures(), decodeString(3784, -30807)),
            toString(cs.getMeteredFeatures(), decodeString(3825, 2391))
        );
    }
  }

  public static void setGuardState(final int[] state) {
      guardState = state;
  }

  public static int[] getGuardState() {
      return guardState;
  }

  /**
   * Returns the given exception unchanged.
   * @param e the exception to process
   * @return the same {@link ServiceBusyDataAccessException}
   */
  private static ServiceBusyDataAccessException wrapException(ServiceBusyDataAccessException e) {
      return e;
  }

  // Decodes an entry of the encoded string table once and caches the result.
  private static String decodeString(int offset, int random) {
    final int index = (offset ^ 0xef7) & 0xffff;
    if (encodedStrings[index] == null) return null;
    if (decodedStrings[index] == null) {
      final char[] array = encodedStrings[index].toCharArray();
      int alpha;
      switch (array[0] & 0xff) {
        case 0:
          alpha = 165;
          break;
        case 1:
          alpha = 128;
          break;
        case 2:
          alpha = 243;
          break;
        case 3:
          alpha = 193;
          break;
        case 4:
          alpha = 143;
          break;
        case 5:
          alpha = 192;
          break;
        case 6:
          alpha = 36;
          break;
        case 7:
          alpha = 51;
          break;
        case 8:
          alpha = 178;
          break;
        case 9:
          alpha = 77;
          break;
        case 10:
          alpha = 176;
          break;
        case 11:
          alpha = 230;
          break;
        case 12:
          alpha = 132;
          break;
        case 13:
          alpha = 189;
          break;
        case 14:
          alpha = 9;
          break;
        case 15:
          alpha = 241;
          break;
        case 16:
          alpha = 11;
          break;
        case 17:
          alpha = 187;
          break;
        case 18:
          alpha = 147;
          break;
        case 19:
          alpha = 180;
          break;
        case 20:
          alpha = 8;
          break;
        case 21:
          alpha = 35;
          break;
        case 22:
          alpha = 116;
          break;
        case 23:
          alpha = 245;
          break;
        case 24:
          alpha = 196;
          break;
        case 25:
          alpha = 57;
          break;
        case 26:
          alpha = 145;
          break;
        case 27:
          alpha = 156;
          break;
        case 28:
          alpha = 70;
          break;
        case 29:
          alpha = 104;
          break;
        case 30:
          alpha = 30;
          break;
        case 31:
          alpha = 134;
          break;
        case 32:
          alpha = 242;
          break;
        case 33:
          alpha = 250;
          break;
        case 34:
          alpha = 169;
          break;
        case 35:
          alpha = 236;
          break;
        case 36:
          alpha = 60;
          break;
        case 37:
          alpha = 185;
          break;
        case 38:
          alpha = 215;
          break;
        case 39:
          alpha = 66;
          break;
        case 40:
          alpha = 105;
          break;
        case 41:
          alpha = 99;
          break;
        case 42:
          alpha = 148;
          break;
        case 43:
          alpha = 49;
          break;
        case 44:
          alpha = 67;
          break;
        case 45:
          alpha = 42;
          break;
        case 46:
          alpha = 255;
          break;
        case 47:
          alpha = 207;
          break;
        case 48:
          alpha = 89;
          break;
        case 49:
          alpha = 170;
          break;
        case 50:
          alpha = 1;
          break;
        case 51:
          alpha = 14;
          break;
        case 52:
          alpha = 141;
          break;
        case 53:
          alpha = 21;
          break;
        case 54:
          alpha = 24;
          break;
        case 55:
          alpha = 206;
          break;
        case 56:
          alpha = 232;
          break;
        case 57:
          alpha = 222;
          break;
        case 58:
          alpha = 10;
          break;
        case 59:
          alpha = 228;
          break;
        case 60:
          alpha = 81;
          break;
        case 61:
          alpha = 218;
          break;
        case 62:
          alpha = 41;
          break;
        case 63:
          alpha = 120;
          break;
        case 64:
          alpha = 152;
          break;
        case 65:
          alpha = 210;
          break;
        case 66:
          alpha = 161;
          break;
        case 67:
          alpha = 74;
          break;
        case 68:
          alpha = 88;
          break;
        case 69:
          alpha = 23;
          break;
        case 70:
          alpha = 27;
          break;
        case 71:
          alpha = 4;
          break;
        case 72:
          alpha = 219;
          break;
        case 73:
          alpha = 154;
          break;
        case 74:
          alpha = 59;
          break;
        case 75:
          alpha = 103;
          break;
        case 76:
          alpha = 12;
          break;
        case 77:
          alpha = 226;
          break;
        case 78:
          alpha = 63;
          break;
        case 79:
          alpha = 58;
          break;
        case 80:
          alpha = 233;
          break;
        case 81:
          alpha = 79;
          break;
        case 82:
          alpha = 129;
          break;
        case 83:
          alpha = 122;
          break;
        case 84:
          alpha = 64;
          break;
        case 85:
          alpha = 163;
          break;
        case 86:
          alpha = 208;
          break;
        case 87:
          alpha = 225;
          break;
        case 88:
          alpha = 249;
          break;
        case 89:
          alpha = 184;
          break;
        case 90:
          alpha = 227;
          break;
        case 91:
          alpha = 96;
          break;
        case 92:
          alpha = 20;
          break;
        case 93:
          alpha = 135;
          break;
        case 94:
          alpha = 75;
          break;
        case 95:
          alpha = 16;
          break;
        case 96:
          alpha = 48;
          break;
        case 97:
          alpha = 91;
          break;
        case 98:
          alpha = 113;
          break;
        case 99:
          alpha = 229;
          break;
        case 100:
          alpha = 90;
          break;
        case 101:
          alpha = 195;
          break;
        case 102:
          alpha = 167;
          break;
        case 103:
          alpha = 224;
          break;
        case 104:
          alpha = 46;
          break;
        case 105:
          alpha = 190;
          break;
        case 106:
          alpha = 142;
          break;
        case 107:
          alpha = 50;
          break;
        case 108:
          alpha = 247;
          break;
        case 109:
          alpha = 133;
          break;
        case 110:
          alpha = 5;
          break;
        case 111:
          alpha = 174;
          break;
        case 112:
          alpha = 130;
          break;
        case 113:
          alpha = 68;
          break;
        case 114:
          alpha = 175;
          break;
        case 115:
          alpha = 78;
          break;
        case 116:
          alpha = 197;
          break;
        case 117:
          alpha = 246;
          break;
        case 118:
          alpha = 54;
          break;
        case 119:
          alpha = 186;
          break;
        case 120:
          alpha = 179;
          break;
        case 121:
          alpha = 37;
          break;
        case 122:
          alpha = 109;
          break;
        case 123:
          alpha = 251;
          break;
        case 124:
          alpha = 139;
          break;
        case 125:
          alpha = 76;
          break;
        case 126:
          alpha = 235;
          break;
        case 127:
          alpha = 213;
          break;
        case 128:
          alpha = 181;
          break;
        case 129:
          alpha = 131;
          break;
        case 130:
          alpha = 146;
          break;
        case 131:
          alpha = 155;
          break;
        case 132:
          alpha = 123;
          break;
        case 133:
          alpha = 44;
          break;
        case 134:
          alpha = 101;
          break;
        case 135:
          alpha = 85;
          break;
        case 136:
          alpha = 164;
          break;
        case 137:
          alpha = 86;
          break;
        case 138:
          alpha = 72;
          break;
        case 139:
          alpha = 82;
          break;
        case 140:
          alpha = 172;
          break;
        case 141:
          alpha = 107;
          break;
        case 142:
          alpha = 26;
          break;
        case 143:
          alpha = 38;
          break;
        case 144:
          alpha = 198;
          break;
        case 145:
          alpha = 201;
          break;
        case 146:
          alpha = 119;
          break;
        case 147:
          alpha = 252;
          break;
        case 148:
          alpha = 15;
          break;
        case 149:
          alpha = 115;
          break;
        case 150:
          alpha = 53;
          break;
        case 151:
          alpha = 32;
          break;
        case 152:
          alpha = 52;
          break;
        case 153:
          alpha = 182;
          break;
        case 154:
          alpha = 22;
          break;
        case 155:
          alpha = 102;
          break;
        case 156:
          alpha = 211;
          break;
        case 157:
          alpha = 194;
          break;
        case 158:
          alpha = 100;
          break;
        case 159:
          alpha = 34;
          break;
        case 160:
          alpha = 31;
          break;
        case 161:
          alpha = 168;
          break;
        case 162:
          alpha = 111;
          break;
        case 163:
          alpha = 191;
          break;
        case 164:
          alpha = 95;
          break;
        case 165:
          alpha = 19;
          break;
        case 166:
          alpha = 205;
          break;
        case 167:
          alpha = 253;
          break;
        case 168:
          alpha = 151;
          break;
        case 169:
          alpha = 231;
          break;
        case 170:
          alpha = 97;
          break;
        case 171:
          alpha = 153;
          break;
        case 172:
          alpha = 106;
          break;
        case 173:
          alpha = 238;
          break;
        case 174:
          alpha = 25;
          break;
        case 175:
          alpha = 83;
          break;
        case 176:
          alpha = 121;
          break;
        case 177:
          alpha = 92;
          break;
        case 178:
          alpha = 216;
          break;
        case 179:
          alpha = 177;
          break;
        case 180:
          alpha = 94;
          break;
        case 181:
          alpha = 203;
          break;
        case 182:
          alpha = 183;
          break;
        case 183:
          alpha = 114;
          break;
        case 184:
          alpha = 204;
          break;
        case 185:
          alpha = 3;
          break;
        case 186:
          alpha = 214;
          break;
        case 187:
          alpha = 125;
          break;
        case 188:
          alpha = 124;
          break;
        case 189:
          alpha = 65;
          break;
        case 190:
          alpha = 6;
          break;
        case 191:
          alpha = 158;
          break;
        case 192:
          alpha = 47;
          break;
        case 193:
          alpha = 108;
          break;
        case 194:
          alpha = 84;
          break;
        case 195:
          alpha = 55;
          break;
        case 196:
          alpha = 144;
          break;
        case 197:
          alpha = 39;
          break;
        case 198:
          alpha = 56;
          break;
        case 199:
          alpha = 223;
          break;
        case 200:
          alpha = 138;
          break;
        case 201:
          alpha = 117;
          break;
        case 202:
          alpha = 33;
          break;
        case 203:
          alpha = 221;
          break;
        case 204:
          alpha = 127;
          break;
        case 205:
          alpha = 157;
          break;
        case 206:
          alpha = 234;
          break;
        case 207:
          alpha = 29;
          break;
        case 208:
          alpha = 69;
          break;
        case 209:
          alpha = 244;
          break;
        case 210:
          alpha = 199;
          break;
        case 211:
          alpha = 17;
          break;
        case 212:
          alpha = 166;
          break;
        case 213:
          alpha = 28;
          break;
        case 214:
          alpha = 62;
          break;
        case 215:
          alpha = 87;
          break;
        case 216:
          alpha = 2;
          break;
        case 217:
          alpha = 136;
          break;
        case 218:
          alpha = 140;
          break;
        case 219:
          alpha = 98;
          break;
        case 220:
          alpha = 173;
          break;
        case 221:
          alpha = 126;
          break;
        case 222:
          alpha = 18;
          break;
        case 223:
          alpha = 237;
          break;
        case 224:
          alpha = 73;
          break;
        case 225:
          alpha = 13;
          break;
        case 226:
          alpha = 240;
          break;
        case 227:
          alpha = 162;
          break;
        case 228:
          alpha = 239;
          break;
        case 229:
          alpha = 160;
          break;
        case 230:
          alpha = 202;
          break;
        case 231:
          alpha = 43;
          break;
        case 232:
          alpha = 200;
          break;
        case 233:
          alpha = 150;
          break;
        case 234:
          alpha = 45;
          break;
        case 235:
          alpha = 254;
          break;
        case 236:
          alpha = 171;
          break;
        case 237:
          alpha = 80;
          break;
        case 238:
          alpha = 212;
          break;
        case 239:
          alpha = 159;
          break;
        case 240:
          alpha = 7;
          break;
        case 241:
          alpha = 220;
          break;
        case 242:
          alpha = 188;
          break;
        case 243:
          alpha = 118;
          break;
        case 244:
          alpha = 71;
          break;
        case 245:
          alpha = 209;
          break;
        case 246:
          alpha = 110;
          break;
        case 247:
          alpha = 61;
          break;
        case 248:
          alpha = 40;
          break;
        case 249:
          alpha = 112;
          break;
        case 250:
          alpha = 248;
          break;
        case 251:
          alpha = 137;
          break;
        case 252:
          alpha = 0;
          break;
        case 253:
          alpha = 149;
          break;
        case 254:
          alpha = 93;
          break;
        default:
          alpha = 217;
          break;
      }
      int beta = (random & 0xff) - alpha;
      if (beta < 0) {
        beta += 256;
      }
      int delta = ((random & 0xffff) >>> 8) - alpha;
      if (delta < 0) {
        delta += 256;
      }
      for (int i = 0; i < array.length; ++i) {
        if (0 == i % 2) {
          array[i] = (char) (array[i] ^ beta);
          beta = ((beta >>> 3 | beta << 5) ^ array[i]) & 0xff;
        }
        else {
          array[i] = (char) (array[i] ^ delta);
          delta = ((delta >>> 3 | delta << 5) ^ array[i]) & 0xff;
        }
      }
      decodedStrings[index] = new String(array).intern();
    }
    return decodedStrings[index];
  }
}
