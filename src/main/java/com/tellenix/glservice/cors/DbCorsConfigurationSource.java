package com.tellenix.glservice.cors;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.interfaces.configuration.CapaCaller;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;
import com.google.common.base.Splitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;

public class DbCorsConfigurationSource
  implements CorsConfigurationSource {
  private static final boolean tracingEnabled;
  private static final FormatLogger logger;
  @Autowired(required = false)
  private CapaCaller ssInstance;
  @Autowired
  private DbService dbService;
  @Autowired
  private ServerConfiguration conf;
  private static final Pattern instancePathPattern;
  private static final String[] strings;

  // Decodes the class's string table, then sets up the flag, logger and path pattern.
  static {
    String[] decoded = new String[4];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '\f';
    int pos = -1;
    if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); strings = decoded; tracingEnabled = Boolean.getBoolean(decoded[0]);
      logger = FormatLogger.getLogger(DbCorsConfigurationSource.class); instancePathPattern = Pattern.compile(decoded[3]); } else
    outer:
    while (true) {
      int key = 107;
      pos++;
      String chunk = encoded.substring(pos, pos + chunkLength);
      int mode = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        for (int j = 0; j < chars.length; j++) {
          int mask;
          switch (j % 7) {
            case 0:
              mask = 101;
              break;
            case 1:
              mask = 70;
              break;
            case 2:
              mask = 111;
              break;
            case 3:
              mask = 52;
              break;
            case 4:
              mask = 28;
              break;
            case 5:
              mask = 110;
              break;
            default:
              mask = 79;
              break;
          }
          chars[j] = (char) (chars[j] ^ (key ^ mask));
        }
        String value = new String(chars).intern();
        switch (mode) {
          case 0:
            decoded[count++] = value;
            if ((pos += chunkLength) < encodedLength) {
              chunkLength = encoded.charAt(pos);
              break;
            }
            strings = decoded;
            tracingEnabled = Boolean.getBoolean(decoded[0]);
            logger = FormatLogger.getLogger(DbCorsConfigurationSource.class);
            instancePathPattern = Pattern.compile(decoded[3]);
            break outer;
          default:
            decoded[count++] = value;
            if ((pos += chunkLength) < encodedLength) {
              chunkLength = encoded.charAt(pos);
              continue outer;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u000f';
            pos = -1;
            break;
        }
        key = 11;
        pos++;
        chunk = encoded.substring(pos, pos + chunkLength);
        mode = 0;
      }
    }
  }

  public CorsConfiguration getCorsConfiguration(@Nonnull HttpServletRequest httpServletRequest) {
    int n = CorsConfigurationPropertiesSource$ConfigSource.getInitState(); GlsServerInstance gsi;
    gsi = serverInstance(httpServletRequest);
    if (tracingEnabled && logger.isTraceEnabled()) {
      logger.fmtTrace(strings[1], new Object[] { (gsi == null) ? strings[2] : gsi.getServerInstanceId() });
    }

    CorsConfiguration configuration;
    (configuration = new CorsConfiguration()).addAllowedOriginPattern(this.conf.getCorsAllowedOrigins(gsi));
    configuration.setAllowedMethods(Splitter.on("").trimResults().omitEmptyStrings().splitToList(this.conf.getCorsAllowedMethods(gsi)));

    configuration.setAllowedHeaders(Splitter.on("").trimResults().omitEmptyStrings()
        .splitToList(this.conf.getCorsAllowedHeaders(gsi)));
    configuration.setAllowCredentials(this.conf.getCorsAllowCredentials(gsi));
    configuration.setMaxAge(this.conf.getCorsMaxAge(gsi));
    if (n != 0) {
      QueryParamFilter.setBasePath("");
    }

    return configuration;
  }

  @Nullable
  private GlsServerInstance serverInstance(HttpServletRequest httpServletRequest) {
    GlsServerInstance gsi = null;
    String path;
    try {
      path = (new URI(httpServletRequest.getRequestURI())).getPath();
      Matcher matcher; if ((matcher = instancePathPattern.matcher(path)).find()) {
        String instanceId = matcher.group(1);
        if (this.ssInstance != null && "".equals(instanceId))
        {
          instanceId = this.ssInstance.getSingleInstanceId();
        }
        gsi = this.dbService.findServerInstance(instanceId);
      }
    } catch (URISyntaxException e) {
      logger.debug(ExceptionUtil.toString(e));
    }
    return gsi;
  }
}
