/*
 * Accepts a property value only when it is one of three strings decoded once, in the static
 * initializer, from a single-part table.
 */
package com.tellenix.glservice.db;

class AllowedValuesValidator extends AbstractPropertyValidator {
	private static final String[] allowedValues;
    AllowedValuesValidator() {
    }

    /**
     * Delegates to the no-argument constructor.
     */
    AllowedValuesValidator(final ValidatorToken token) {
        this();
    }

    @Override
    public boolean isValid(final String val) {
        return isOneOf(val, allowedValues[0], allowedValues[2], allowedValues[1]);
    }
    static {
        // Same chunked decode as elsewhere, but with a single part and a fixed key of 94 combined
        // with the seven-step mask; it stops when the part runs out.
        String[] decoded = new String[3];
        int i = 0;
        String s = "";
        char c = 2;
        int j = -1;
        while (!s.isEmpty()) {
            j++;
            char[] cs = s.substring(j, j + c).toCharArray();
            int k = cs.length;
            int l = 0;
            while (k > l) {
                char current = cs[l];
                int i1;
                switch (l % 7) {
                    case 0:
                        i1 = 32;
                        break;
                    case 1:
                        i1 = 88;
                        break;
                    case 2:
                        i1 = 109;
                        break;
                    case 3:
                        i1 = 87;
                        break;
                    case 4:
                        i1 = 17;
                        break;
                    case 5:
                        i1 = 30;
                        break;
                    case 6:
                    default:
                        i1 = 76;
                }
                current = (char) (current ^ (94 ^ i1));
                cs[l] = current;
                l++;
            }
            decoded[(i++)] = new String(cs).intern();
            j += c;
            if (j < s.length()) {
                // The character after each chunk gives the next chunk's length.
                c = s.charAt(j);

            } else {
                break;
            }
        }
        allowedValues = decoded;
    }
}
