/*
 * Shared base for the API endpoints. It holds the injected database, partition and
 * licensing-update services, a logger common to all subclasses, and a process-wide switch that
 * turns the API service on or off.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.tellenix.glservice.endpoints.api.EndpointMarker;
import com.tellenix.glservice.interfaces.PartitionService;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.licensing.LicensingDbUpdates;
import com.tellenix.glservice.logging.FormatLogger;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;

public class ApiBase {

    /**
     * Every subclass logs through this one logger, named after EndpointMarker rather than the
     * concrete endpoint.
     */
    protected static final FormatLogger log = FormatLogger.getLogger(EndpointMarker.class);

    protected DbService dbService;
    protected PartitionService pService;
    protected LicensingDbUpdates licensingDbUpdates;

    /**
     * Static, so one flag is shared by every endpoint instance.
     */
    private static boolean enabled = true;

    @Autowired
    protected void setDbService(DbService dbService) {
        this.dbService = dbService;
    }

    @Autowired
    protected void setPService(PartitionService pService) {
        this.pService = pService;
    }

    @Autowired
    protected void setLicensingDbUpdates(LicensingDbUpdates licensingDbUpdates) {
        this.licensingDbUpdates = licensingDbUpdates;
    }

    static Locale parseLocale(String localeName) {
        // A null name falls back to the JVM default locale. Otherwise the whole string becomes the
        // language, so "fr" yields a French locale with no country.
        return (null== localeName) ? Locale.getDefault() : new Locale(localeName);
    }

    /**
     * Enables or disables the api service.
     * 
     * Feature is enabled by default.
     * 
     * @param flag boolean false disabled, true enabled
     */
    public static void setEnabled(boolean flag) {
        ApiBase.enabled = flag;
    }
    
    /**
     * Whether the api service is enabled.
     * @return boolean 
     */
    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        return !isEnabled();
    }

}
