package com.tellenix.glservice;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.HostId;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface defining a request context.
 * <p>
 * This interface encapsulates the information of a request, whether it was built from
 * a capability request, an access request or a preview request.
 * </p>
 */
public interface RequestContext {

    /**
     * Retrieves the capability request.
     *
     * @return The capability request.
     */
    @Deprecated
    CapabilityRequestRecord getCapabilityRequest();

    /**
     * Retrieves a list of host identifiers associated with the client.
     *
     * @return A list of client host identifiers.
     */
    List<HostId> getHostIds();

    /**
     * Retrieves the product name.
     *
     * @return The product name.
     */
    String getProductName();

    /**
     * Retrieves the application version.
     *
     * @return The application version.
     */
    String getVersion();

    /**
     * Retrieves the request ID.
     *
     * @return The request ID.
     */
    String getRequestId();

    /**
     * Retrieves the timestamp of the request.
     *
     * @return The timestamp of the request.
     */
    long getTimestamp();

    /**
     * Retrieves the attributes of the request.
     *
     * @return The map of attributes.
     */
    Map<String, Object> getAttributes();

    /**
     * Checks whether the request represents an incremental update to existing information or a complete replacement.
     *
     * @return {@code true} if the request is incremental, otherwise {@code false}.
     */
    boolean isIncremental();

    /**
     * Determines whether the request is allowed to fulfill only a subset of the requested entitlements.
     *
     * @return {@code true} if partial fulfillment is allowed, otherwise {@code false}.
     */
    boolean isPartial();

    /**
     * Retrieves the vendor-specific dictionary associated with the request.
     *
     * @return The vendor dictionary as a map.
     */
    Map<String, Object> getVendorDictionary();

    /**
     * Retrieves the names of all features included in the request.
     *
     * @return A set of feature names.
     */
    Set<String> getFeatureNames();

    /**
     * Checks whether the request specifies a renewal operation.
     *
     * @return {@code true} if the request is for renewal, otherwise {@code false}.
     */
    boolean isRenewal();

    /**
     * Checks whether the request is marked as a dry run.
     *
     * @return {@code true} if the request is a dry run, otherwise {@code false}.
     */
    boolean isDryRun();

    /**
     * Retrieves the list of activation IDs included in the request.
     *
     * @return The list of activation IDs.
     */
    List<ActivationId> getActivationIds();

    /**
     * Retrieves the list of features involved in the request.
     *
     * @return The list of requested features.
     */
    List<FeatureInfo> getFeatures();

    /**
     * Retrieves the requested borrow interval for the request.
     *
     * @return The borrow interval.
     */
    BorrowInterval getBorrowInterval();

    /**
     * Retrieves the interval value of the requested borrow interval.
     *
     * @return The interval value of the borrow period.
     */
    @Deprecated
    int getBorrowIntervalValue();

    /**
     * Retrieves the unit of measure for the borrow interval.
     *
     * @return The time unit for the borrow interval.
     */
    @Deprecated
    SharedConstants.ExpirationUnits getBorrowIntervalUnit();

    /**
     * Retrieves the type of machine submitting the capability request.
     *
     * @return The machine type.
     */
    SharedConstants.MachineType getMachineType();

    /**
     * Retrieves the feature selector dictionary.
     *
     * @return The feature selector as a map.
     */
    Map<String, Object> getSelectorsDictionary();

    /**
     * Checks whether the request is forced.
     *
     * @return {@code true} if the request is forced, otherwise {@code false}.
     */
    boolean isForced();

    /**
     * Retrieves the operation type of the request.
     *
     * @return The operation type.
     */
    SharedConstants.RequestOperation getOperation();
    
    /**
     * Retrieves the host identifier of the request.
     *
     * @return The host identifier.
     */
    HostId getHostId();
    
    /**
     * Tells if the request is offline or not
     *
     * @return true if the request is offline
     */
    boolean isOffline();
    
    /**
     * Gets the user name passed as part of the request
     * @return user name
     */
    String getUserName();
    
    /**
     * Gets the optional comment part of request
     * @return value of the comment
     */
    String getComment();
}
