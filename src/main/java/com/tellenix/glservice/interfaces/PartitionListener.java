package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Feature;

/**
 * Told of what happens to the partitions of an instance and to the features in them while they
 * are arranged: notices about a partition, and problems or changes of a feature.
 */
public interface PartitionListener {

    void partitionNotice(GlsServerInstance instance, String partitionName);

    void partitionReport(GlsServerInstance instance, String partitionName);

    void partitionStatus(GlsServerInstance instance, String partitionName);

    void partitionAlert(GlsServerInstance instance, String partitionName);

    void featureError(GlsServerInstance instance, Feature f);

    void featureErrorDetail(GlsServerInstance instance, Feature f, String attribute);

    void featureFaultDetail(GlsServerInstance instance, Feature f, String attribute);

    void featureFailure(GlsServerInstance instance, Feature f);

    void featureFault(GlsServerInstance instance, Feature f);

    void featureProblem(GlsServerInstance instance, Feature f);

    void featureIssue(GlsServerInstance instance, Feature f);

    void featureMalfunction(GlsServerInstance instance, Feature f);

    void featureNotice(GlsServerInstance instance, String featureName, String featureVersion, String featureId);

    void featureStatus(GlsServerInstance instance, String featureName, String featureVersion, String featureId);

    void featureUpdate(GlsServerInstance instance, String featureName, String featureVersion, String featureId);

    void featureInfo(GlsServerInstance instance, String featureName, String featureVersion, String featureId);

    void featureReport(GlsServerInstance instance, String featureName, String featureVersion, String featureId);
}
