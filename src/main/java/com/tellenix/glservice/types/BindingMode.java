package com.tellenix.glservice.types;

/**
 * What the server does when its binding to the machine breaks, as a {@link BindingPolicy} holds
 * it. A policy read from text names the constant in any letter case.
 */
public enum BindingMode {

    /** Binding breaks are not checked. */
    DISABLED,

    /** A break stops serving at once. */
    HARD,

    /** A break is reported but serving goes on. */
    SOFT,

    /** A break stops serving after the policy's grace interval. */
    GRACE
}
