/*
 * Builds a nested map describing this server's status for the REST API: identity, build date,
 * deployment type, external URL, an optional manifest attribute, single-instance details, the
 * latest back-office connection of a requested instance, and optional database, security and
 * free-space states. Map keys and fixed values come from the static lookupStrings table filled
 * when the class loads. Spring injects dependencies through setters; the optional ones may stay
 * null and are checked before use. LinkedHashMap keeps entries in the order they are put.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.tellenix.glservice.db.FreeSpaceMonitor;
import com.tellenix.glservice.AnchorManager;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration2;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceConfig;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.resources.Resources;
import com.jcabi.manifests.Manifests;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Collection of status information about this server.
 **/
@Service
public class RestApiStatusImplementation extends ApiBase {
    /**
     * Required bean; every status call reads it.
     */
    private ServerConfiguration2 configuration;
    /**
     * Stays null when no such bean exists, which turns off the single-instance entries.
     */
    private ServerInstanceConfig ssInstance;

    /**
     * Used only by the database check, which takes its own connection.
     */
    private DataSource dataSource;
    /**
     * Optional; when null the free-space entry is left out.
     */
    private FreeSpaceMonitor freeSpaceMonitor;
    /**
     * Called only when ssInstance is set.
     */
    private AnchorManager licenseAnchor;

    @Autowired
    public void setConfiguration(ServerConfiguration2 configuration)
    {
        this.configuration = configuration;
    }
    
    @Autowired(required = false)
    public void setSsInstance(ServerInstanceConfig ssInstance)
    {
        this.ssInstance = ssInstance;
    }

    @Autowired
    @Qualifier("dataSource")
    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }
    
    @Autowired(required = false)
    public void setFreeSpaceMonitor(FreeSpaceMonitor freeSpaceMonitor)
    {
        this.freeSpaceMonitor = freeSpaceMonitor;
    }

    @Autowired
    public void setLicenseAnchor(AnchorManager licenseAnchor)
    {
        this.licenseAnchor = licenseAnchor;
    }

    /**
     * Collect all status information of this server.
     * 
     * @param showDbStatus
     *            if true, check status of database in separate connection
     * @param showSecurityStatus
     *            if true, add the security settings
     */
    protected Map<String, Object> collectStatus(boolean showDbStatus, boolean showSecurityStatus)
    {
        // Passing null skips the per-instance timestamp lookup.
        return collectStatusForInstance(showDbStatus, showSecurityStatus, null);
    }

    /**
     * Collect all status information of this server plus info about a special instance.
     * 
     * @param showDbStatus
     *            if true, check status of database in separate connection
     * @param showSecurityStatus
     *            if true, add the security settings
     * @param instanceId
     *            id of the instance whose last back-office connection is added, may be null
     */    
    protected Map<String, Object> collectStatusForInstance(boolean showDbStatus, boolean showSecurityStatus, String instanceId)
    {
        // The root holds a single entry whose value is the nested map built below.
        Map<String, Object> root = new LinkedHashMap<>();

        Map<String, Object> glsResult = new LinkedHashMap<>();
        // Only this key is resolved through Resources.getString; the keys below are used as they
        // stand in the table.
        root.put(Resources.getString(lookupStrings[32]), glsResult);

        glsResult.put(lookupStrings[30], configuration.getServerId());
        // A missing build date yields a placeholder under a different key than the formatted date,
        // so the result holds one key or the other, never both.
        Date gvDate = configuration.getBuildDate();
        if (gvDate == null) {
            glsResult.put(lookupStrings[31], lookupStrings[1]);
        } else {
            // Formatted in UTC, whatever the server's default time zone.
            glsResult.put(lookupStrings[28], DateFormatUtils.formatUTC(gvDate, lookupStrings[10]));
        }
        glsResult.put(lookupStrings[15], configuration.getDeploymentType());
        glsResult.put(lookupStrings[6], configuration.getExternalUrl());

        // The entry is left out entirely when the optional is empty.
        Optional<String> oCoLoTimestamp = configuration.getColoTimestamp();
        if (oCoLoTimestamp.isPresent()) {
            glsResult.put(lookupStrings[13], oCoLoTimestamp.get());
        }

        // read attribute from the MANIFEST
        try {
            // Manifests.read throws IllegalArgumentException for an absent attribute; the catch
            // below leaves the entry out.
            glsResult.put(lookupStrings[19], Manifests.read(lookupStrings[20]));
        } catch (IllegalArgumentException e) {
            // attribute is not available in the manifest, ignore this exception
        }

        glsResult.put(lookupStrings[29], lookupStrings[27]);
        // single-instance details, only when such an instance is configured
        if (ssInstance != null) {
            glsResult.put(lookupStrings[5], ssInstance.getSingleInstanceId());
            // Depends on licenseAnchor, a required injection, so it is set whenever this branch
            // runs.
            glsResult.put(lookupStrings[24], licenseAnchor.validateRequestAnchoring());
        }

        if (instanceId != null) {
            // dbService is inherited from ApiBase; when the lookup yields null, no timestamp entry
            // is added.
            GlsServerInstance oSsInstance = dbService.findServerInstance(instanceId);
            if (oSsInstance != null) {
                Timestamp timestamp = buildInstanceTimestamp(oSsInstance);
                glsResult.put(lookupStrings[18], timestamp);
            }
        }

        if (showDbStatus) {
            // The database state goes into its own nested map.
            Map<String, Object> dbResult = new LinkedHashMap<>();
            glsResult.put(lookupStrings[25], dbResult);
            String stateDB = checkDatabaseStatus();
            dbResult.put(lookupStrings[26], stateDB);
        }
        
        if (showSecurityStatus) {
            String securityInfo;
            // Chooses between two fixed values depending on whether the security filter is
            // disabled.
            if (configuration.isSecurityFilterDisabled()) {
                securityInfo = lookupStrings[0];
            } else {
                securityInfo = lookupStrings[9];
            }
            glsResult.put(lookupStrings[22], securityInfo);

            String auditInfo;
            // Audit and encryption share the same pair of on/off values.
            if (configuration.isAuditEnabled()) {
                auditInfo = lookupStrings[21];
            } else {
                auditInfo = lookupStrings[8];
            }
            glsResult.put(lookupStrings[14], auditInfo);

            String encryptionInfo;
            if (configuration.isEncryptionEnabled()) {
                encryptionInfo = lookupStrings[21];
            } else {
                encryptionInfo = lookupStrings[8];
            }
            glsResult.put(lookupStrings[11], encryptionInfo);
        }
        
        // check the state of the free space monitor
        if (this.freeSpaceMonitor != null) {
            // Starts with the default value and switches to the other one only when the monitor
            // reports no free space.
            String moni = lookupStrings[4];
            if (!this.freeSpaceMonitor.hasFreeSpace()) {
                moni = lookupStrings[2];
            }
            glsResult.put(lookupStrings[12], moni);
        }

        return root;
    }
    
    /**
     * Both getters are evaluated once for tracing and again for the comparison, so this method
     * assumes sync and capability data are present.
     */
    private Timestamp buildInstanceTimestamp(GlsServerInstance oSsInstance)
    {
        // the later one of the back-office connections recorded
        // in the sync data and in the capability data
        log.trace(lookupStrings[7] + oSsInstance.getSyncData().getLastBackOfficeConnection());
        log.trace(lookupStrings[17] + oSsInstance.getCapabilityData().getLastBackOfficeConnection());
        // Timestamp.max picks the later of the two recorded connections.
        Timestamp timestamp = Timestamp.max(oSsInstance.getSyncData().getLastBackOfficeConnection(), oSsInstance.getCapabilityData().getLastBackOfficeConnection());
        return timestamp;
    }

    /**
     * Check whether a database connection can be obtained and is valid.
     * 
     * @return a string with the database state
     */
    private String checkDatabaseStatus()
    {
        // try-with-resources closes the connection on every return path, including the early ones.
        try (Connection conn = dataSource.getConnection()) {
            // A null connection is reported with the same value as an SQLException.
            if (conn == null) {
                return lookupStrings[16];
            }
            // isValid waits at most 5 seconds, so a status call with the database check can stall
            // about that long.
            if (conn.isValid(5)) {
                return lookupStrings[3];
            } else {
                return lookupStrings[23];
            }
        } catch (SQLException e) {
            return lookupStrings[16];
        }
    }


  /**
   * Holds 33 entries indexed directly by the methods above; it is filled once in the static
   * initializer and never changed afterwards.
   */
  private static final String[] lookupStrings;
  static {
    String[] strings = new String[33];
    int index = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char step = 7;
    int pos = -1;
    // With no encoded characters, every slot is set to an empty string and the decoding loop below
    // never runs.
    if (encoded.isEmpty()) { java.util.Arrays.fill(strings, ""); lookupStrings = strings; } else
    outer:
    while (true) {
      int seed = 102;
      pos++;
      // Each chunk's length is given by the character just before it; the first chunk uses a
      // length of 7.
      String chunk = encoded.substring(pos, pos + step);
      // A state of -1 marks the first chunk of each outer pass; later chunks in the inner loop use
      // state 0.
      int state = -1;
      while (true) {
        int mode = state;
        char[] buf = chunk.toCharArray();
        int len = buf.length;
        int key = seed;
        int k = 0;
        while (len > k) {
          char ch = buf[k];
          int mask;
          // The mask cycles every 7 characters and is combined with the current seed for each
          // character.
          switch (k % 7) {
              case 0:
                  mask = 6;
                  break;
              case 1:
                  mask = 63;
                  break;
              case 2:
                  mask = 46;
                  break;
              case 3:
                  mask = 95;
                  break;
              case 4:
                  mask = 98;
                  break;
              case 5:
                  mask = 78;
                  break;
              default:
                  mask = 39;
                  break;
          }
          buf[k] = (char) (ch ^ (key ^ mask));
          k++;
        }
        String value = new String(buf);
        // Interning makes equal decoded values share one instance.
        value=value.intern();
        switch (mode) {
          case 0:
            strings[index++] = value;
            pos += step;
            // Reading the next length character advances to the following chunk; running past the
            // end finishes the table.
            if (pos < encodedLength) {
              step = encoded.charAt(pos);
              break;
            }
            lookupStrings = strings;
            break outer;
          default:
            strings[index++] = value;
            pos += step;
            if (pos < encodedLength) {
              step = encoded.charAt(pos);
              continue outer;
            }
            // The default branch moves on to a second encoded sequence read with an initial chunk
            // length of 9.
            encoded = "";
            encodedLength = encoded.length();
            step = 9;
            pos = -1;
            break;
        }
        // Every chunk after the first in an outer pass is decoded with seed 81 instead of 102.
        seed = 81;
        pos++;
        chunk = encoded.substring(pos, pos + step);
        state = 0;
      }
    }
  }
}
