package com.tellenix.glservice.db;

class TripleOptionValidator
        extends AbstractPropertyValidator {
    private static final String[] OPTIONS;
    TripleOptionValidator() {
        super();
    }
    @Override
    public boolean isValid(final String string) {
        return isOneOf(
                string,
                new String[] {
                        TripleOptionValidator.OPTIONS[2],
                        TripleOptionValidator.OPTIONS[0],
                        TripleOptionValidator.OPTIONS[1]});
    }
    static {
        final String[] strings =
                new String[3];
        int count = 0;
        final String data = 
                "";
        final int dataLength = "".length();
        char partLength = '\u0006';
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
            final int key = 49;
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
                    mask = 34;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 69;
                    break;
                case 4:
                    mask = 107;
                    break;
                case 5:
                    mask = 64;
                    break;
                default:
                    mask = 27;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
        }
    }
}
