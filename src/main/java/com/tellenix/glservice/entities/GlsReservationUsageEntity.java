/*
 * JPA entity mapped to table gls_reservation_usage that records how many units of a named feature
 * are reserved for one host id under a reservation version. It is linked to a parent usage record
 * by join, which also copies that record's tenant id, so the tenant is only known once join has
 * run. The static block fills a string table that toString reads by index when it builds its text.
 * Equality and hashing come from BaseEntity.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservationUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.types.GlsHostIdImplementation;

import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "gls_reservation_usage")
public class GlsReservationUsageEntity extends BaseEntity implements GlsReservationUsage {
    private static final long serialVersionUID = -1L;

    @Embedded
    private GlsHostIdImplementation hostid;
    @Column(name = "reserved_count")
    private long reserved_count;
    @Column(name = "feature_name", nullable = false)
    private String featureName;
    @Column(name = "reservation_version", nullable = false)
    private String reservationVersion;

    /**
     * Lazy many-to-one link to the parent usage; because PERSIST and MERGE cascade, saving or
     * merging this row also saves or merges the usage it points to.
     */
    @ManyToOne(targetEntity = GlsUsageEntity.class, cascade = {CascadeType.PERSIST,
            CascadeType.MERGE}, fetch = FetchType.LAZY)
    @JoinColumn(name = "gls_usage_id")
    private GlsUsage usage;

    @Column(name = "tenant_id")
    private String tenantId;

    private static final String[] STRINGS;

    // Literals are stored encoded and decoded once when the class loads.
    static {
        // Seventeen slots are reserved, and toString reads indices up to 16 from this table.
        String[] decoded = new String[17];
        int count = 0;
        String[] packed = {"", ""};
        int[] keys = {14, 66};
        // Each character is XORed with its part's key combined with a mask entry picked by
        // position modulo 7, so the eighth character of a chunk reuses mask[0].
        int[] mask = {74, 104, 62, 69, 122, 32, 6};
        for (int part = 0; part < packed.length; part++) {
            String data = packed[part];
            int chunkLength = 14;
            int pos = 0;
            while (data.length() > 0) {
                // The first chunk of every part is 14 characters long; later lengths are read from
                // the data itself.
                char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    chars[j] = (char) (chars[j] ^ (keys[part] ^ mask[j % 7]));
                }
                // Decoded chunks fill the table in order across both parts, so a string's index is
                // its position in that combined sequence.
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= data.length()) {
                    break;
                }
                // the character after each chunk holds the next chunk's length
                chunkLength = data.charAt(pos);
                pos++;
            }
        }
        STRINGS = decoded;
    }

    public GlsReservationUsageEntity() {
    }

    /**
     * The embedded field has type GlsHostIdImplementation, so the incoming host id passes through
     * copyOf to fit it. The usage link and tenant id stay unset until join is called.
     */
    public GlsReservationUsageEntity(GlsHostid hostid, long reserved_count,
                                     String featureName, String reservationVersion) {
        this.hostid = GlsHostIdImplementation.copyOf(hostid);
        this.reserved_count = reserved_count;
        this.featureName = featureName;
        this.reservationVersion = reservationVersion;
    }

    @Override
    public GlsHostid getHostid() {
        return this.hostid;
    }

    @Override
    public void setHostid(GlsHostid hostid) {
        this.hostid = GlsHostIdImplementation.copyOf(hostid);
    }

    @Override
    public long getReservedCount() {
        return this.reserved_count;
    }

    @Override
    public void setReservedCount(long reservedCount) {
        this.reserved_count = reservedCount;
    }

    /**
     * The only place the usage link and tenantId are set; a null argument throws
     * NullPointerException when its tenant id is read.
     */
    @Override
    public void join(GlsUsage uf) {
        this.usage = uf;
        this.tenantId = uf.getTenantId();
    }

    @Override
    public String getFeatureName() {
        return featureName;
    }

    @Override
    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    @Override
    public String getReservationVersion() {
        return reservationVersion;
    }

    @Override
    public void setReservationVersion(String reservationVersion) {
        this.reservationVersion = reservationVersion;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public String toString() {
        // Each label from the string table goes before the value it names; Objects.toString prints
        // "null" when the host id is missing.
        return STRINGS[6] + super.toString() +
                STRINGS[3] + Objects.toString(getHostid()) +
                STRINGS[8] + Objects.toString(this.reserved_count) +
                STRINGS[0] + this.featureName +
                STRINGS[16] + this.reservationVersion;
    }

    @Override
    public int hashCode() {
        // Delegates to BaseEntity so that hashCode stays consistent with equals below.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
