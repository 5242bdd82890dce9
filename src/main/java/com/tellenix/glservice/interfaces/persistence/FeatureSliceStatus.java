package com.tellenix.glservice.interfaces.persistence;

/**
 * How a feature slice's allocated amount stands against the amount requested for it.
 */
public enum FeatureSliceStatus
{
    /** more is allocated than was requested */
    OVER_ALLOCATED,
    /** less is allocated than was requested */
    UNDER_ALLOCATED,
    /** the allocated amount is the requested amount */
    NORMAL
}
