package com.tellenix.glservice.db;

class PairOptionValidator
        extends AbstractPropertyValidator {
    private static final String[] OPTIONS;
    PairOptionValidator() {
        super();
    }
    @Override
    public boolean isValid(final String string) {
        if (
                string != null) {
            return (
                    string.equalsIgnoreCase(
                            PairOptionValidator.OPTIONS[1]) ||
                    string.equalsIgnoreCase(
                            PairOptionValidator.OPTIONS[0]));
        }
        return false;
    }
    static {
        final String[] strings =
                new String[2];
        int count = 0;
        final String data = 
                "";
        final int dataLength = "".length();
        char partLength = '\u0005';
        int offset = -1;
        if (dataLength == 0) partLength = 0;
        outer:
        while (true) {
            offset++;
            final char[] chars =
                    data.substring(
                            offset, 
                            offset + partLength).toCharArray();
            final int charCount = chars.length;
            final int key = 110;
            int index = 0;
            while (true) {
                if (charCount <= index) {
                    strings[count++] = new String(chars).intern();
                    if ((offset += partLength) < dataLength) {
                        partLength = data.charAt(offset);
                        break;
                    }
                    OPTIONS = strings;
                    break outer;
                }
                final int mask;
                switch (index % 7) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 71;
                    break;
                case 4:
                    mask = 24;
                    break;
                case 5:
                    mask = 4;
                    break;
                default:
                    mask = 19;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
        }
    }
}
