/*
 * Holds a time span as a count plus a unit (seconds, minutes, hours, days or weeks), where either
 * may be null. It is built from text such as "90m", from a raw seconds count reduced to the
 * largest unit that divides it evenly, or from a count and a unit name. getSeconds converts back
 * to seconds, and toString writes the compact suffix form that the text constructor reads.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.resources.Resources;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  A time interval expressed as a count of time units.
 */
public class Interval {
    public enum Units {
        SECONDS('s', 1),
        MINUTES('m', 60), 
        HOURS  ('h', 60 * 60), 
        DAYS   ('d', 60 * 60 * 24), 
        WEEKS  ('w', 60 * 60 * 24 * 7);
        
        /**
         * seconds is the unit's length in seconds, for example 604800 for WEEKS; getSeconds and
         * the seconds constructor both rely on it.
         */
        Units(char suffix, int seconds) {
            this.suffix = suffix;
            this.seconds = seconds;
        }
        
        public char getSuffix() {
            return suffix;
        }
        
        public String toDisplay() {
            return Resources.getString( descriptionKey() );
        }
        
        private String descriptionKey() {
            return "enum.Duration." + toString() + ".description";
        }
        
        private char suffix;
        private int seconds;
    }
    
    /**
     * A string that StringUtil.isEmpty treats as empty leaves both fields null, so getSeconds and
     * toString then return null.
     */
    public Interval(String s, String attributeName) throws FlxException {
        if (!StringUtil.isEmpty(s)) {
            Matcher mat = pattern.matcher(s);
            if (!mat.matches()) {
                throw new FlxException("flxErr.badInterval", attributeName, s);
            }
            units = Units.SECONDS;
            // No suffix means seconds. The suffix is lower-cased because the pattern ignores case,
            // so "3H" maps to HOURS.
            if (mat.group(2) != null) {
                units = unitsBySuffix.get( mat.group(2).toLowerCase().charAt(0) );
            }
            // A digit string past the int range throws NumberFormatException here, not
            // FlxException.
            value = Integer.valueOf( mat.group(1) );
        }
    }
    
    public Interval(Integer seconds) {
        if (seconds != null) {
            if (seconds != 0) {
                // Units are tried from weeks down, so the largest exact unit wins: 7200 gives 2
                // HOURS, while 90 (90 % 60 = 30) falls through to 90 SECONDS. Zero skips the loop
                // and becomes 0 SECONDS; null leaves both fields null.
                for(Units each : unitsBySuffix.values() ) {
                    int nextSeconds = each.seconds; 
                    if (seconds % nextSeconds == 0) {
                        this.units = each;
                        this.value = seconds / nextSeconds;
                        return;
                    }
                }
            }

            // empty case, or the default of SECONDS if none of the time units work
            this.units = Units.SECONDS;
            this.value = seconds;
        }
    }
    
    public Interval(Integer value, Units units) {
        this.value = value;
        this.units = units;
    }
    
    /**
     * A null value or null unit string passes through as null. A non-numeric value, or a unit that
     * is not a full constant name such as "hours", raises badInterval.
     */
    public static Interval valueOf(String value, String unitsStr, String attributeName) throws FlxException {
        Integer value2 = null;
        try {
            if (value != null) {
                value2 = Integer.valueOf(value);
            }
        }
        catch(NumberFormatException nfe) {
            throw new FlxException("flxErr.badInterval", attributeName, value);
        }
        Units units2 = null;
        try {
            if (unitsStr != null) {
                units2 = Units.valueOf(unitsStr.toUpperCase());
            }
        }
        catch(Exception ex) {
            throw new FlxException("flxErr.badInterval", attributeName, unitsStr);
        }
        return new Interval(value2, units2);
    }
    
    public Integer getSeconds() {
        // Example: 3 HOURS gives 3 * 3600 = 10800. The product is computed in int, so very large
        // counts wrap around.
        return units == null || value == null ? null : value * units.seconds;
    }
    
    public Integer getValue() {
        return value;
    }
    
    public Units getUnits() {
        return units;
    }
    
    @Override
    public String toString() {
        if (value == null) {
            return null;
        }
        // A null unit prints the bare count, which the text constructor reads back as seconds.
        return units == null ? Integer.toString(value) : Integer.toString(value) + units.suffix;
    }
    
    public String toDisplayString() {
        if (value == null) {
            return null;
        }
        return units == null ? Integer.toString(value) : Integer.toString(value) + ' ' + units.toDisplay().toLowerCase();
    }

    private Integer value;
    private Units units;
    private static Pattern pattern = Pattern.compile("\\s*(\\d+)([smhdw])?\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * Entries are inserted from WEEKS down to SECONDS, and the seconds constructor relies on that
     * order to pick the largest unit. The same map serves the suffix lookup when parsing text.
     */
    private static Map<Character, Units> unitsBySuffix = new LinkedHashMap<Character, Units>() {
        {
            add(Units.WEEKS);
            add(Units.DAYS);
            add(Units.HOURS);
            add(Units.MINUTES);
            add(Units.SECONDS);
        }
        
        public void add(Units units) {
            put(units.suffix, units);
        }
    };
}
