package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.VendorParser;
import com.tellenix.glservice.conversions.DateChecks;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.CallCounter;
import com.tellenix.glservice.types.FeatureStatus;
import com.tellenix.lm.binary.Dictionary;

import java.util.Date;

/**
 * Abstract base implementation of {@link GlsFeatureBuilder}
 */

public abstract class AbstractFeatureBuilder implements GlsFeatureBuilder {

    /** default value for most fields - null or zero - also the default type */
    protected FeatureStatus featureType = FeatureStatus.UNKNOWN;
    protected String name = null;
    protected String version = null;
    protected Date expiry = DateChecks.parseDate(textConstant);
    protected long quantity = 0;
    protected long usedCount = 0;
    protected long totalCount = 0;
    protected long reservedCount = 0;
    protected long borrowedCount = 0;
    protected long renewCount = 0;
    protected String vendorString = null;
    protected String issuer = null;
    protected Date issuedDate = null;
    protected String notice = null;
    protected String serialNumber = null;
    protected String featureId = null;
    protected Date starts = new Date(0);
    protected Date entitlementExpiration = null;
    protected String vendor = null;
    protected int undoInterval = 0;
    protected int borrowInterval = 0;

    protected static final CallCounter defaultFeatureType = CallCounter.NORMAL_FEATURE;

    protected boolean meteredReusable = false;
    protected byte[] signedData = null;
    protected Integer borrowLimit = null;
    protected Integer renewLimit = null;
    protected Dictionary dictionary = null;

    protected String serverHostIds = null;
    protected long updateTime;

    private static final String textConstant;

    static {
        // decode the text for the default expiry
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 15;
                    break;
                case 1:
                    mask = 92;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 103;
                    break;
                case 4:
                    mask = 49;
                    break;
                case 5:
                    mask = 64;
                    break;
                default:
                    mask = 25;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (46 ^ mask));
        }
        textConstant = new String(chars).intern();
    }

    /**
     * Constructor - requires a name and version
     * @param name - feature name
     * @param version - feature version number
     */
    public AbstractFeatureBuilder(String name, String version) {
        if(AbstractUserBuilder.getSharedArray() == null) {
            FormatLogger.setLoggers(new FormatLogger[5]);
        }
        this.name = name;
        this.version = version;
    }

    /**
     * set the feature expiry - optional, null is ignored
     * @param expiry - feature expiry
     * @return the builder for the feature db persistence entity
     */
    @Override
    public AbstractFeatureBuilder setExpiry(Date expiry) {
        if (expiry == null) {
            return this;
        }
        this.expiry = expiry;
        return  this;
    }

    /**
     * @param used - count
     * @return the builder for the feature db persistence entity
     */
    @Override
    public AbstractFeatureBuilder setUsed(long used) {
        this.quantity = used;
        return this;
    }

    /**
     * @param reserved - count
     * @return the builder for the feature db persistence entity
     */
    @Override
    public AbstractFeatureBuilder setSharedUsed(long reserved) {
        this.reservedCount = reserved;
        return this;
    }

    /**
     * @param count - count
     * @return the builder for the feature db persistence entity
     */
    @Override
    public AbstractFeatureBuilder setAssignedReserved(long count) {
        this.borrowedCount = count;
        return this;
    }

    /**
     * @param count - count
     * @return the builder for the feature db persistence entity
     */
    @Override
    public AbstractFeatureBuilder setUnassignedReserved(long count) {
        this.renewCount = count;
        return this;
    }

    /**
     * @param count - count
     * @return the builder for the feature db persistence entity
     */
    @Override
    public AbstractFeatureBuilder setReserved(long count) {
        this.totalCount = count;
        return this;
    }

    /**
     * set the used count
     * @param used
     * @return
     */
    @Override
    public AbstractFeatureBuilder setOverdraftUsedCount(long used) {
        this.usedCount = used;
        return this;
    }

    /**
     * set the metered undo interval
     * @param meteredUndoInterval
     * @return
     */
    @Override
    public AbstractFeatureBuilder setMeteredUndoInterval(int meteredUndoInterval) {
        undoInterval = meteredUndoInterval;
        return this;
    }

    /**
     * set the borrow interval
     * @param borrow
     * @return
     */
    @Override
    public AbstractFeatureBuilder setBorrowInterval(int borrow) {
        borrowInterval = borrow;
        return this;
    }
    /**
     *  set the metered reusable flag
     * @param checkout - value to set
     * @return  this
     */
    @Override
    public AbstractFeatureBuilder setUncounted(boolean checkout) {
        meteredReusable = checkout;
        return this;
    }

    /**
     * set the feature vendor string
     * @param vendorString - vendor string
     * @return the builder for the feature db persistence entity
     */
    @Override
    public AbstractFeatureBuilder setVendorString(String vendorString) {
        this.vendorString = vendorString;
        return this;
    }

    /**
     * set the feature issuer
     * @param issuer - issuer
     * @return the builder for the feature db persistence entity
     */
    @Override
    public AbstractFeatureBuilder setIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    /**
     * set the feature issued date field - default is null
     * @param issued - entitlement issued date
     * @return the builder for the feature db persistence entity
     */
    @Override
    public AbstractFeatureBuilder setIssued(Date issued) {
        this.issuedDate = issued;
        return this;
    }

    @Override
    public AbstractFeatureBuilder setNotice(String notice) {
        this.notice = notice;
        return this;
    }

    @Override
    public AbstractFeatureBuilder setSerialNumber(String serial) {
        this.serialNumber = serial;
        return this;
    }

    @Override
    public AbstractFeatureBuilder setFeatureId(String featureId) {
        this.featureId = featureId;
        return this;
    }

    @Override
    public AbstractFeatureBuilder setStarts(Date date) {
        this.starts = date;
        return this;
    }

    /**
     *
     * @param date
     * @return
     */
    @Override
    public AbstractFeatureBuilder setEntitlementExpiration(Date date) {
        this.entitlementExpiration = date;
        return    this;
    }

    @Override
    public AbstractFeatureBuilder setVendor(String vendor) {
        this.vendor = vendor;
        return this;
    }

    @Override
    public AbstractFeatureBuilder setSignedData(byte[] signedF) {
        this.signedData = signedF;
        return this;
    }

    @Override
    public AbstractFeatureBuilder setType(FeatureStatus type) {
        this.featureType = type;
        return this;
    }

    @Override
    public GlsFeatureBuilder setBorrowLimit(Integer borrow) {
        this.borrowLimit = borrow;
        return this;
    }

    @Override
    public GlsFeatureBuilder setRenewInterval(Integer renew) {
        this.renewLimit = renew;
        return this;
    }

    @Override
    public GlsFeatureBuilder setSelectorsDictionary(Dictionary dictionary) {

        String[] sharedArray = AbstractUserBuilder.getSharedArray();

        if (null != dictionary && dictionary.size() > 0) {
            this.dictionary = dictionary;
            if (sharedArray != null) {
                return this;
            }
        }
        // no dictionary given - derive it from the vendor string
        this.dictionary = VendorParser.parseVendorString(this.vendorString);
        return this;
    }

    @Override
    public GlsFeatureBuilder setServerHostIds(String server) {
        this.serverHostIds = server;
        return this;
    }

    @Override
    public GlsFeatureBuilder setUpdateTime(long update) {
        this.updateTime = update;
        return this;
    }
}
