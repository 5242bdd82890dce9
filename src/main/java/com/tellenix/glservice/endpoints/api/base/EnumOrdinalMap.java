/*
 * Holds lookup arrays that turn the ordinal of a BindingBreakType or BindingMode constant into a
 * small switch case number starting at 1, for switches that index these arrays by ordinal.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.tellenix.glservice.types.BindingMode;
import com.tellenix.lm.SharedConstants.BindingBreakType;

class EnumOrdinalMap {

    /**
     * Maps <code>BindingBreakType</code> ordinals to switch case numbers.
     */
    static final int[] bindingBreakTypeOrdinals = new int[BindingBreakType.values().length];
    static {
        // Each mapping sits in its own try, so a constant missing at run time leaves its slot at
        // the int default 0 instead of failing the whole initializer; slots of unlisted constants
        // are 0 as well.
        try { bindingBreakTypeOrdinals[BindingBreakType.NO.ordinal()] = 1; } catch (NoSuchFieldError e) {}
        try { bindingBreakTypeOrdinals[BindingBreakType.HARD.ordinal()] = 2; } catch (NoSuchFieldError e) {}
        try { bindingBreakTypeOrdinals[BindingBreakType.SOFT.ordinal()] = 3; } catch (NoSuchFieldError e) {}
    }

    /*
     * Maps <code>BindingMode</code> ordinals to switch case numbers.
     */
    static final int[] licenseTypeOrdinals = new int[BindingMode.values().length];
    static {
        try { licenseTypeOrdinals[BindingMode.DISABLED.ordinal()] = 1; } catch (NoSuchFieldError e) {}
        try { licenseTypeOrdinals[BindingMode.HARD.ordinal()] = 2; } catch (NoSuchFieldError e) {}
        try { licenseTypeOrdinals[BindingMode.SOFT.ordinal()] = 3; } catch (NoSuchFieldError e) {}
        try { licenseTypeOrdinals[BindingMode.GRACE.ordinal()] = 4; } catch (NoSuchFieldError e) {}
    }
}
