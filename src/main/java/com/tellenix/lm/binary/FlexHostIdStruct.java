/*
 * Parses a host id specification into typed host ids. The text is split on commas or whitespace,
 * and each token is tried against an ordered table of regular-expression rules. The first rule
 * that matches the whole token adds its captured group under that rule's host id type through the
 * inherited addHostId. A token that no rule matches makes the constructor throw
 * Record.ParseException, so a spec is accepted only if every token is recognized.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlexHostIdStruct extends HostIdStruct {
    
    public FlexHostIdStruct(String hostIdSpec) throws Record.ParseException {
        super();
        // A separator is a comma with optional spaces around it, or a run of whitespace, so "ANY,
        // USER=bob 1a2b" yields three tokens. An empty spec, or one with a leading separator,
        // yields an empty token; no rule matches it, so the constructor throws.
        String[] tokens = hostIdSpec.split("(\\s*,\\s*|\\s+)");
        for (String token : tokens) {
            if (!addHostIdFromToken(token))
                throw new Record.ParseException("fleErr.deviceId.parse", hostIdSpec);
        }
    }
    
    /**
     * Rules are tried in table order and only the first match is added, so a token never produces
     * two host ids. It returns false when nothing matched so that the constructor can reject the
     * spec.
     */
    private boolean addHostIdFromToken(String token) {
        for (HostIdRule hostIdRule : HOST_ID_RULES) {
            String hostid = hostIdRule.matchHostId(token);
            if (hostid != null) {
                addHostId(hostIdRule.hostIdType, hostid);
                return true;
            }
        }
        return false;
    }
    
    private static class HostIdRule {
        
        private SharedConstants.HostIdType hostIdType;
        private Pattern pattern;
        
        public HostIdRule(SharedConstants.HostIdType hostIdType, String patternStr) {
            this.hostIdType = hostIdType;
            pattern = Pattern.compile(patternStr);
        }
        
        /**
         * Returns capture group 1 only when the pattern matches the entire token (matches, not
         * find), else null; under the USER rule, "USER=bob" gives "bob".
         */
        public String matchHostId(String text) {
            Matcher matcher = pattern.matcher(text);
            if (matcher.matches()) {
                return matcher.group(1);
            } else {
                return null;
            }
        }
    }
    
    /**
     * A bare hex token of 1 to 8 digits becomes LONGHOSTID and exactly 12 digits becomes ETHERNET;
     * 9 to 11 or more than 12 hex digits match nothing. Keyword prefixes are case-sensitive, so
     * "any" is rejected. DISK_SERIAL_NUM and VSN both map to VSN, and INTERNET values split into
     * dotted IPv4 or INTERNET6 by their characters.
     */
    private static HostIdRule[] HOST_ID_RULES = {
        new HostIdRule(SharedConstants.HostIdType.LONGHOSTID, "([0-9a-fA-F]{1,8})"),
        new HostIdRule(SharedConstants.HostIdType.ETHERNET, "([0-9a-fA-F]{12})"),
        new HostIdRule(SharedConstants.HostIdType.ANY, "(ANY)"),
        new HostIdRule(SharedConstants.HostIdType.USER, "USER=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.DISPLAY, "DISPLAY=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.HOSTNAME, "HOSTNAME=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.STRING, "ID_STRING=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.VSN, "(?:DISK_SERIAL_NUM|VSN)=([0-9a-fA-F]+)"),
        new HostIdRule(SharedConstants.HostIdType.INTERNET, "INTERNET=(\\d+\\.\\d+\\.\\d+\\.\\d+)"),
        new HostIdRule(SharedConstants.HostIdType.INTERNET6, "INTERNET=([0-9a-fA-F:/]+)"),
        new HostIdRule(SharedConstants.HostIdType.FLEXID6, "FLEXID=6-([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.FLEXID7, "FLEXID=7-([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.FLEXID8, "FLEXID=8-([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.FLEXID9, "FLEXID=9-([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.FLEXID10, "FLEXID=10-([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.HOSTDOMAIN, "DOMAIN=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.COMPOSITE, "COMPOSITE=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.VM_UUID, "VM_UUID=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.TOLERANT, "TOLERANT=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.AMAZON_AMI, "AMZN_AMI=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.AMAZON_EIP, "AMZN_EIP=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.AMAZON_IID, "AMZN_IID=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.EXTENDED, "EXTENDED=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.PUBLISHER_DEFINED, "PUBLISHER_DEFINED=([^\\s]+)"),
        new HostIdRule(SharedConstants.HostIdType.CONTAINER_ID, "CONTAINER_ID=([^\\s]+)"),
    };
}
