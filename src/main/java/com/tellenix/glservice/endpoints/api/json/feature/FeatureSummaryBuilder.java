/*
 * Groups a server instance's license records by feature name and then by version into nested
 * LinkedHashMaps of per-version details. Records are sorted by name, ignoring case, so the outer
 * map follows that order, while versions keep the order in which they are first met. The static
 * tag is shared by all callers. When it is null, only normal, current records are summarised. When
 * it is non-null, the filters are skipped, the loop stops after the first record, and addFeature
 * counts uncounted records differently.
 */
package com.tellenix.glservice.endpoints.api.json.feature;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.tellenix.glservice.endpoints.api.RestApiFeatures;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.lm.FlxException;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.hateoas.IanaLinkRelations;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;

public class FeatureSummaryBuilder {



    /**
     * Static and unsynchronised, so one setTag call affects every later summary built by any
     * caller.
     */
    private static String          tag           = null;
    static {
        if (FeatureSummaryBuilder.getTag() != null)  {
            FeatureSummaryBuilder.setTag("");
        }
    }

    public static Map<String, FeatureVersionMap> buildSummaries(
        GlsServerInstance glServerInstance,
        String serverInstanceStr,
        DbService dbService,
        final HttpServletRequest request,
        final HttpServletResponse response)
            throws FlxException, JsonProcessingException
    {
        Map<String, FeatureVersionMap> featureNameMap = new LinkedHashMap<>();
        // The tag is read once, so a change made while the loop runs does not affect this call.
        String searchTag = FeatureSummaryBuilder.getTag();

        List<GlsFeature> featureList = dbService.getFeatures(glServerInstance);
        
        // The sort works in place on the list that dbService returns. Names that differ only in
        // case sort next to each other but still become separate map keys.
        featureList.sort(
            (GlsFeature f1, GlsFeature f2) ->
                f1.getFeatureName().compareToIgnoreCase(f2.getFeatureName()));

        for (GlsFeature glsFeature : featureList) {
            // In the normal case, records that are not NORMAL_FEATURE, already expired or not yet
            // started are left out. Each check uses a fresh now.
            if (glsFeature.getFeatureKind() != FeatureKind.NORMAL_FEATURE  &&
                    searchTag == null)
                continue;
            Date now = new Date();
            Date expiry = glsFeature.getExpiry();
            // before is strict, so a record whose expiry equals now is kept.
            if (expiry != null  &&  expiry.before(now)  &&  searchTag == null) {
                continue;
            }
            Date starts = glsFeature.getStarts();
            if (starts != null  &&  starts.after(now)  &&  searchTag == null) {
                continue;
            }
            // The outer and inner entries are created on first sight. methodOn only records the
            // feature call to build the URL for this record's id without invoking it, so a version
            // with N records carries N item links.
            FeatureSummary$FeatureSummaryByVersionDetails featureCountDetailsExt =
                    featureNameMap.computeIfAbsent(
                            glsFeature.getFeatureName(),
                            k -> new FeatureVersionMap()
                    ).
                    getContent().computeIfAbsent(glsFeature.getFeatureVersion(), k ->
                    new FeatureSummary$FeatureSummaryByVersionDetails());

            // The details' fields are private, so they are filled through addFeature().
            featureCountDetailsExt
                    .add(WebMvcLinkBuilder.
                            linkTo(
                                    WebMvcLinkBuilder.methodOn(
                                            RestApiFeatures.class)
                                            .feature(
                                                    request,
                                                    response,
                                                    glServerInstance,
                                                    serverInstanceStr,
                                                    glsFeature.getId())
                            )
                            .withRel(IanaLinkRelations.ITEM));
            
            featureCountDetailsExt.addFeature(glsFeature);
            // With a tag set, only the first record after sorting is summarised, so the result has
            // at most one name holding one version.
            if (searchTag != null) {
                break;
            }
        }

        return featureNameMap;
    }

    /**
     * This changes filtering and counting for all later calls to buildSummaries and addFeature.
     */
    public static void                        setTag(String aTag) {
        tag = aTag;
    }

    public static String getTag() {
        return tag;
    }
}
