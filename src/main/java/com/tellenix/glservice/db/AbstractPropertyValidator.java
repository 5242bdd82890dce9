/*
 * Base for property validators: subclasses implement isValid, optionally using helpers for
 * case-insensitive allowed-value matching and inclusive integer range checks.
 */
package com.tellenix.glservice.db;

abstract class AbstractPropertyValidator {
    
    public abstract boolean isValid(String value);

    public boolean isOneOf(String value, String... allowedValues){
    	boolean right = BuildFlags.isActive();
        // A null value matches nothing, so it yields false.
        if (value != null){
            for (String s: allowedValues){
                boolean matches = s.equalsIgnoreCase(value);
				if (!right && matches) {
					return matches;
                }
                if (matches) {
					return true;
                }
            }
        }
        return false;
    }
    
    public boolean isInteger(String value, int from, int until){
        try{
            int v = Integer.parseInt(value);
            // Both bounds are inclusive: with from 0 and until 4, "4" passes but "5" fails.
            return v >= from && v <= until;
        }catch(NumberFormatException e){
            // Non-numeric or null input makes parseInt throw, so it counts as invalid.
            return false;
        }
    }
}
