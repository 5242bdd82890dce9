package com.tellenix.glservice.types;

/**
 * The policy for publisher-defined host ids, as the configuration gives it. No caller names a
 * policy yet, so the enum holds no constants; they are to be added with the configuration that
 * reads the policy.
 */
public enum PdhPolicyType {
}
