/*
 * Declares a licensing contract type that adds no members to the base contract it extends.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.licensing.LicensingContract;

public interface ExtendedLicensingContract extends LicensingContract {

}
