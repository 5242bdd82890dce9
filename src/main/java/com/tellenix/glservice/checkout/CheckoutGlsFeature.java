/*
 * Holds a snapshot of a GlsFeature's fields, copied once in the constructor, and presents them to
 * sorting and expression code in normalized form. Text getters turn null into an empty string, and
 * getExpiry turns the expiry date into milliseconds remaining from now. Priority and the selectors
 * dictionary can be changed after construction. The static strings array is shared with
 * CheckoutSelectorUtil, FeatureTuple and FeatureTupleComparator, and whether it is null changes
 * which branches those classes take.
 */
package com.tellenix.glservice.checkout;

import com.tellenix.glservice.conversions.DateChecks;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.binary.Dictionary;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CheckoutGlsFeature {
    /**
     * Defaults to 0 until setPriority is called; FeatureTupleComparator sorts ascending on this
     * value before any other key.
     */
    private int priority;
    private Long overdraftCount;
    private Date expiry;
    private Date issued;
    private String type;
    private String issuer;
    private String notice;
    private String name;
    private String version;
    private String featureId;
    private Long count;
    private String vendor;
    private String vendorString;
    private Long used;
    /**
     * Shared by every instance and by the other checkout classes. It is cleared in the static
     * initializer and set to a two-element array by FeatureTuple.toFeatures.
     */
    private static String []strings;
    
    private Dictionary selectorsDictionary;
    /**
     * Resolved once in the static initializer and read only by returnExpiry.
     */
    private static final String timeZoneId;
    
    public CheckoutGlsFeature(GlsFeature glsFeature) {
        this.name = glsFeature.getFeatureName();
        this.version = glsFeature.getFeatureVersion();
        // Only type is normalized at construction, through toString; the other fields keep any
        // null and are defaulted in their getters.
        this.type = null != glsFeature.getType() ? glsFeature.getType().toString() : "";
        this.vendor = glsFeature.getVendor();
        this.expiry = glsFeature.getExpiry();
        this.count = glsFeature.getFeatureCount();
        this.issued = glsFeature.getIssued();
        this.issuer = glsFeature.getIssuer();
        this.notice = glsFeature.getNotice();
        this.overdraftCount = glsFeature.getOverdraftCount();
        this.vendorString = glsFeature.getVendorString();
        this.used = glsFeature.getUsed();
        this.selectorsDictionary = glsFeature.getSelectorsDictionary();
        
        // Once the shared strings array has been set, each new instance installs a fresh
        // two-element FormatLogger array, whose slots start as null.
        if(null != getStrings()) {
        FormatLogger.setLoggers(new FormatLogger[2]);
        }
    }
    
    public Dictionary getSelectorsDictionary() {
        return selectorsDictionary;
    }

    public void setSelectorsDictionary(Dictionary selectorsDictionary) {
        this.selectorsDictionary = selectorsDictionary;
    }
    
    public int getPriority() {
        return this.priority;
    }
    
    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    public Long getOverdraftCount() {
        return this.overdraftCount;
    }
    
    /**
     * Returns a Long of remaining milliseconds rather than the stored Date.
     */
    public Long getExpiry() {
        return returnExpiry(this.expiry);
    }
    
    public Date getIssued() {
        return this.issued;
    }
    
    public String getType() {
        return returnEmptyifNull(this.type);
    }
    
    public String getIssuer() {
        return returnEmptyifNull(this.issuer);
    }
    
    public String getNotice() {
            return returnEmptyifNull(this.notice);
        }

    public String getName() {
        return returnEmptyifNull(this.name);
    }
    
    public String getVersion() {
        return returnEmptyifNull(this.version);
    }
    
    public String getFeatureId() {
        return returnEmptyifNull(this.featureId);
    }
    
    public Long getCount() {
        return this.count;
    }
    
    public String getVendor() {
        return returnEmptyifNull(this.vendor);
    }
    
    public String getVendorString() {
        return returnEmptyifNull(this.vendorString);
    }
    
    public Long getUsed() {
        return this.used;
    }
    
    private String returnEmptyifNull(String item) {
        if(null != item) {
            return item;
        }
        return "";
    }
    
    /**
     * Maps null to 0, a permanent date to Long.MAX_VALUE, and any other date to expiry minus now.
     * For example, a date one hour ahead gives 3600000 and a past date gives a negative value.
     * getTimeInMillis is epoch-based, so the chosen time zone does not change the result.
     */
    private Long returnExpiry(Date expiry) {
        if(null != expiry) {
            if(DateChecks.isPermanentDate(expiry)) {
                return Long.MAX_VALUE;
            }
            else {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                return expiry.getTime() - calendar.getTimeInMillis();
            }
        }
        else {
            return 0L;
        }
    }

    static {
        // Runs before the loop so that the null branches that depend on strings are the default
        // until FeatureTuple.toFeatures sets it.
        CheckoutGlsFeature.setStrings(null);
        
        // Decodes the time zone id
        char []toCharArray = "".toCharArray();
        // Each character is XORed with this value combined with one of seven constants picked by
        // position mod 7, and the result is interned.
        int ch = '#';
        int offset = '^';
        for (int j = 0; j < toCharArray.length; j++) {
            int chIdx = toCharArray[j];
            char xorOne = (char) (chIdx ^ (ch ^ ((j % 7
          ) == 0 ? 80
         : (j % 7) == 1 ? 119
                        : (j % 7) == 2 ? offset
                                     : (j % 7) == 3 ? 30
                             : (j % 7) == 4 ? 67
                             : (j % 7) == 5 ? 30
                                     : 14)));
            toCharArray[j] = xorOne;
        }
        timeZoneId = new String(toCharArray).intern();
    }
    
    /**
     * Changes state for all instances and for every class that reads getStrings.
     */
    public static void setStrings(String[] strings) {
        CheckoutGlsFeature.strings = strings;
    }
    
    public static String[] getStrings() {
        return strings;
    }
}
