package com.tellenix.glservice.db;

class AltTripleOptionValidator
        extends AbstractPropertyValidator {
    private static final String[] OPTIONS;
    AltTripleOptionValidator() {
        super();
    }
    @Override
    public boolean isValid(final String string) {
        return isOneOf(
                string, 
                new String[] {
                        AltTripleOptionValidator.OPTIONS[2], 
                        AltTripleOptionValidator.OPTIONS[0], 
                        AltTripleOptionValidator.OPTIONS[1]});
    }
    static {
        final String[] strings =
                new String[3];
        int count = 0;
        final String data = 
                "";
        final int dataLength = "".length();
        char partLength = '\u0003';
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
            final int key = 2;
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
                    mask = 55;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 84;
                    break;
                case 3:
                    mask = 5;
                    break;
                case 4:
                    mask = 33;
                    break;
                case 5:
                    mask = 64;
                    break;
                default:
                    mask = 71;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
        }
    }
}
