/*
 * Declares the read side of the licensing store. Three lookups each produce a LicensingResult for
 * a server at a given Timestamp, and a fourth method lists the server's FeatureInfo records. The
 * lookups differ only in what they search by: a DesiredLicense, an explicit keyset with version
 * and count, or a DesiredLicense narrowed to a supplied feature list.
 */
package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

/**
 * Search operations providing licensing state.
 */
public interface LicensingDbFinder {
    LicensingResult find(GlsServerInstance server, DesiredLicense request, Timestamp timestamp, boolean force)
            throws FlxException;
    LicensingResult findLicense(GlsServerInstance server, String keyset, String version, long count, Timestamp timestamp)
            throws FlxException;
    LicensingResult findLicenses(GlsServerInstance server, DesiredLicense request,
                                       List<GlsFeature> features, Timestamp timestamp, boolean force)
            throws FlxException;

    List<FeatureInfo> listFeatureInfos(GlsServerInstance server);
}
