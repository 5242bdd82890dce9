/*
 * Builds a nested, insertion-ordered health report from the injected configuration, an optional
 * instance configuration, the data source, an optional disk monitor and the anchor manager. Every
 * map key and fixed value is taken by index from a string table that the static initializer
 * decodes once, before any report can be built. buildStatus delegates to buildStatusForInstance
 * with no instance id. An instance id adds the latest back-office contact time, and the two flags
 * add database and security sections. The setters fill the fields, and the two optional
 * dependencies are null-checked before use.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.tellenix.glservice.AnchorManager;
import com.tellenix.glservice.db.DiskSpaceMonitor;
import com.tellenix.glservice.interfaces.configuration.CapaCaller;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.resources.Resources;
import com.jcabi.manifests.Manifests;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Status report.
 * Returns useful health information about the system.
 */
public class ServerStatusReport extends ApiBase {

    private ServerConfiguration configuration;
    private CapaCaller instanceConfiguration;
    private DataSource dataSource;
    private DiskSpaceMonitor freeSpaceMonitor;
    private AnchorManager licenseAnchor;

    /** Encoded text table, decoded once when the class is loaded. */
    private static final String[] STRINGS;

    static {
        // The table has a fixed size of 33, so packed data holding more entries would overflow it
        // with ArrayIndexOutOfBoundsException.
        String[] decoded = new String[33];
        int count = unpack("", 11, 101, decoded, 0);
        // The second batch starts at the index the first returned, so its entries follow the first
        // batch's in the same table, with its own first length and key.
        unpack("", 9, 52, decoded, count);
        STRINGS = decoded;
    }

    /**
     * Decodes length-prefixed entries of a packed string into the target table.
     * @return the next free index in the target table
     */
    private static int unpack(String packed, int firstLength, int key, String[] target, int index) {
        int position = 0;
        int length = firstLength;
        if (packed.isEmpty()) return index;
        while (true) {
            // The substring must fit inside packed; a length running past the end throws
            // StringIndexOutOfBoundsException.
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask cycles with the position in the entry modulo 7, so positions 0, 7, 14
                // and so on share a mask.
                switch (k % 7) {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 21;
                        break;
                    case 2:
                        mask = 77;
                        break;
                    case 3:
                        mask = 59;
                        break;
                    case 4:
                        mask = 64;
                        break;
                    case 5:
                        mask = 55;
                        break;
                    default:
                        mask = 117;
                        break;
                }
                // Each char is XORed with key XOR mask; for example, with key 101 at position 0
                // the char is XORed with 101 ^ 49 = 84.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            // Interning makes equal decoded texts share one String instance.
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return index;
            }
            // After the first entry, each entry is preceded by one char whose numeric value is its
            // length; a prefix char of value 5 makes the next substring 5 chars long.
            length = packed.charAt(position);
            position++;
        }
    }


    @Autowired
    public void setConfiguration(ServerConfiguration value) {
        configuration = value;
    }

    /**
     * Not required, so it may stay null; buildStatusForInstance then skips the instance id and
     * anchoring entries.
     */
    @Autowired(required = false)
    public void setSsInstance(CapaCaller value) {
        instanceConfiguration = value;
    }

    @Autowired
    @Qualifier("dataSource")
    public void setDataSource(DataSource value) {
        dataSource = value;
    }

    @Autowired(required = false)
    public void setFreeSpaceMonitor(DiskSpaceMonitor freeSpaceMonitor) {
        this.freeSpaceMonitor = freeSpaceMonitor;
    }

    @Autowired
    public void setLicenseAnchor(AnchorManager licenseAnchor) {
        this.licenseAnchor = licenseAnchor;
    }


    /**
     * Builds the status output
     * @param showDbDetails whether or not to show detail about the status
     *      of the database
     */
    protected Map<String, Object> buildStatus(boolean showDbDetails, boolean showSecurityDetails) {
        return buildStatusForInstance(showDbDetails, showSecurityDetails, null);
    }

    protected Map<String, Object> buildStatusForInstance(boolean showDbDetails, boolean showSecurityDetails,
                                                         String szInstanceId) {
        Map<String, Object> status = new LinkedHashMap<>();
        Map<String, Object> inner = new LinkedHashMap<>();
        // The outer map has a single entry whose value is the inner map. Later puts into inner
        // still show up in the result because the same object is stored, and LinkedHashMap keeps
        // the put order in the output.
        status.put(Resources.getString(STRINGS[14]), inner);

        inner.put(STRINGS[21], configuration.getVersion());

        Date eolDateValue = configuration.getEndOfLifeDate();
        // Only one of two differently keyed entries is written: a fixed value when there is no
        // end-of-life date, otherwise the date formatted in UTC.
        if (eolDateValue == null) {
            inner.put(STRINGS[31], STRINGS[4]);
        } else {
            inner.put(STRINGS[13], DateFormatUtils.formatUTC(eolDateValue, STRINGS[18]));
        }

        inner.put(STRINGS[24], configuration.getBuild());
        inner.put(STRINGS[5], configuration.getMode());

        configuration.getNotice().ifPresent(s -> inner.put(STRINGS[19], s));

        // If Manifests.read throws IllegalArgumentException, this entry is left out and the rest
        // of the report still builds.
        try {
            inner.put(STRINGS[28], Manifests.read(STRINGS[23]));
        } catch (IllegalArgumentException aIllegalArgument) {
            // no-op
        }

        inner.put(STRINGS[10], STRINGS[12]);
        // licenseAnchor is used only on this branch, so its anchoring result appears only when an
        // instance configuration was injected.
        if (instanceConfiguration != null) {
            inner.put(STRINGS[9], instanceConfiguration.getSingleInstanceId());
            inner.put(STRINGS[0], this.licenseAnchor.validateRequestAnchoring());
        }

        if (szInstanceId != null) {
            GlsServerInstance instance = this.dbService.findServerInstance(szInstanceId);
            // An unknown id adds no entry and raises no error.
            if (instance != null) {
                Timestamp lastContactTimestamp = this.latestBackOfficeConnection(instance);
                inner.put(STRINGS[8], lastContactTimestamp);
            }
        }

        if (showDbDetails) {
            Map<String, Object> innerinner = new LinkedHashMap<>();
            // Database details go into a further nested map under the inner map.
            inner.put(STRINGS[27], innerinner);
            innerinner.put(STRINGS[26], this.databaseStatus());
        }

        // Each flag is turned into one of two fixed table values; authentication and authorization
        // share the same pair.
        if (showSecurityDetails) {
            inner.put(STRINGS[25],
                    configuration.isSecurityEnabled() ? STRINGS[1] : STRINGS[29]);
            inner.put(STRINGS[3],
                    configuration.isAuthenticationEnabled() ? STRINGS[17] : STRINGS[30]);
            inner.put(STRINGS[11],
                    configuration.isAuthorizationEnabled() ? STRINGS[17] : STRINGS[30]);
        }

        if (freeSpaceMonitor != null) {
            // checkFreeSpace is called on every report, so the disk check runs each time a report
            // is built.
            inner.put(STRINGS[20],
                freeSpaceMonitor.checkFreeSpace() ?
                  STRINGS[15] : STRINGS[6]);
        }

        return status;
    }

    /**
     * Obtain the later of the last back-office connections recorded in the instance's
     * sync data and capability data.
     *
     * @param aGlsInstance instance to check
     * @return the most recent of the two recorded connection times
     */
    private Timestamp latestBackOfficeConnection(GlsServerInstance aGlsInstance) {
        log.trace(STRINGS[16] + aGlsInstance.getSyncData().getLastBackOfficeConnection());
        log.trace(STRINGS[7] + aGlsInstance.getCapabilityData().getLastBackOfficeConnection());
        // Both connection times are read again here after logging and combined with Timestamp.max.
        return Timestamp.max(
                aGlsInstance.getSyncData().getLastBackOfficeConnection(),
                aGlsInstance.getCapabilityData().getLastBackOfficeConnection());
    }

    /**
     * Test the database connection: the connection is opened, validated, and closed.
     * A missing connection is reported the same way as a connection failure.
     */
    private String databaseStatus() {
        // Try-with-resources closes the connection on every path, and it skips closing when
        // getConnection returns null.
        try (Connection connection = dataSource.getConnection()) {
            if (connection != null) {
                // isValid waits up to 5 seconds, and an invalid connection gets a value different
                // from the unavailable one.
                return connection.isValid(5)
                        ? STRINGS[22]
                        : STRINGS[32];
            }
        } catch (SQLException e) {
            // reported as unavailable below
        }
        // Reached both when the data source gives back null and when opening or validating throws
        // SQLException.
        return STRINGS[2];
    }

}
