/*
 * Trusts a publisher only when its identity's publisher name equals one fixed name built at class
 * load. Every lookup first calls isTrustedPublisher. A trusted publisher gets the passed value,
 * override or system property. An untrusted one gets an empty result or the supplied fallback. A
 * null publisher counts as untrusted.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.Optional;

class PublisherGatedPropertyResolver implements PropertyResolver {
    /**
     * Compared with String.equals, so the match is exact and case-sensitive.
     */
    private static final String trustedPublisherName;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int seed = 41;
        int position = 0;
        // decodes the publisher name in place
        while (true) {
            if (length <= position) {
                break;
            }
            int key;
            switch (position % 7) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 93;
                    break;
                case 4:
                    key = 124;
                    break;
                case 5:
                    key = 83;
                    break;
                default:
                    key = 96;
                    break;
            }
            // Each character is XORed in place with 41 combined with a key chosen by its position
            // modulo 7.
            chars[position] = (char) (chars[position] ^ (seed ^ key));
            position++;
        }
        trustedPublisherName = new String(chars).intern();
    }

    private PublisherGatedPropertyResolver() {
    }

    @Override
    public <T> Optional<T> valueIfTrusted(GlsServerInstance publisher, T _value) {
        return isTrustedPublisher(publisher) ? Optional.ofNullable(_value) : Optional.empty();
    }

    @Override
    public <T> Optional<T> overrideIfTrusted(GlsServerInstance publisher, T _overide, T _orNormalValue) {
        // An untrusted publisher gets the normal value; a trusted one gets the override, and a
        // null override then gives empty rather than falling back.
        return isTrustedPublisher(publisher) ? Optional.ofNullable(_overide) : Optional.ofNullable(_orNormalValue);
    }

    public boolean isTrustedPublisher(GlsServerInstance publisher) {
        // A null publisher returns false before getIdentity is called; a non-null publisher needs
        // a non-null identity, while a null publisher name simply fails the equals check.
        return publisher == null ? false : trustedPublisherName.equals(publisher.getIdentity().getPublisherName());
    }

    @Override
    public Optional<String> systemPropertyIfTrusted(GlsServerInstance publisher, String propertyName) {
        return isTrustedPublisher(publisher) ? Optional.ofNullable(System.getProperty(propertyName)) : Optional.empty();
    }

    @Override
    public Optional<String> systemPropertyOrDefaultIfTrusted(GlsServerInstance publisher, String propertyName, String elseValue) {
        // For a trusted publisher the two-argument getProperty returns elseValue when the property
        // is unset, so both branches fall back to elseValue the same way.
        return isTrustedPublisher(publisher) ? Optional.ofNullable(System.getProperty(propertyName, elseValue)) : Optional.ofNullable(elseValue);
    }

    PublisherGatedPropertyResolver(ConstructorAccessTagB tag) {
        this();
    }
}
