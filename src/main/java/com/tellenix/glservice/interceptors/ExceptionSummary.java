package com.tellenix.glservice.interceptors;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.logging.FormatLogger;
import com.google.common.base.CaseFormat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ExceptionSummary {
    private static final String[] strings = decodeStrings();

    private static final FormatLogger logger = FormatLogger.getLogger(ExceptionSummary.class);

    private static final boolean debugMode = Boolean.getBoolean(strings[2]);
    private static final Set<String> knownNames = new HashSet<>(Arrays.asList(strings[13], strings[12], strings[0]));
    private static final Pattern messagePattern = Pattern.compile(strings[7]);
    private static final Pattern fallbackPattern = Pattern.compile(strings[10]);
    private static final Pattern causePattern = Pattern.compile(strings[3]);

    private final long id;
    private String detail;
    private String message = null;
    private final String name;

    // Decodes the obfuscated string table: two runs of length-prefixed, XOR-masked entries
    private static String[] decodeStrings() {
        String[] decoded = new String[15];
        int count = decodeRun("", '\u0015', 98, decoded, 0);
        decodeRun("", '\u000e', 105, decoded, count);
        return decoded;
    }

    private static int decodeRun(String data, int firstLength, int key, String[] decoded, int count) {
        int position = 0;
        int length = firstLength;
        while (true) {
            if (position + length > data.length()) { java.util.Arrays.fill(decoded, count, decoded.length, ""); return count; }
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (key ^ mask(index % 7)));
            }
            decoded[count++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return count;
            }
            length = data.charAt(position);
            position++;
        }
    }

    private static int mask(int slot) {
        switch (slot) {
            case 0:
                return 27;
            case 1:
                return 113;
            case 2:
                return 111;
            case 3:
                return 56;
            case 4:
                return 56;
            case 5:
                return 27;
            default:
                return 107;
        }
    }

    ExceptionSummary() {
        this.name = strings[9];
        this.id = 0L;
    }

    ExceptionSummary(final String n) {
        this.name = Objects.requireNonNull(n).toLowerCase(Locale.ENGLISH);
        this.id = 0L;
    }

    ExceptionSummary(final String n, final String id) {
        BaseEntity[] savedStrings = GlsUsageEntity.getSharedEntities();

        // Support converting "upper camel" naming convention into underscores
        if (n.contains("")) {
            this.name = n.toLowerCase(Locale.ENGLISH);
        } else if (savedStrings != null) {
            this.name = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, n).replace(strings[5], "");
        } else {
            this.name = n.toLowerCase(Locale.ENGLISH);
        }

        this.id = Long.parseLong(id);

        if (BaseEntity.current() != null) {
            GlsUsageEntity.setSharedEntities(new BaseEntity[3]);
        }
    }

    String getName() {
        return name;
    }

    void setDetail(final String detail) {
        this.detail = detail;
    }

    void setMessage(final String m) {
        this.message = m;
    }

    public String describe(boolean verbose) {
        StringBuilder sb = new StringBuilder(this.name);
        if (this.id != 0L) {
            sb.append('(').append(this.id).append(')');
        }

        if (debugMode && knownNames.contains(this.name)) {
            if (this.detail != null) {
                sb.append(strings[14]).append(this.detail);
            }

            if (verbose && logger.isTraceEnabled() && this.message != null) {
                sb.append(strings[11]).append(this.message);
            }
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return describe(false);
    }

    public static ExceptionSummary from(final Throwable ex) {
        BaseEntity[] savedStrings = GlsUsageEntity.getSharedEntities();

        if (ex == null) {
            return new ExceptionSummary();
        }

        String messageText = ex.getLocalizedMessage();
        if (messageText == null) {
            return new ExceptionSummary();
        }
        Matcher typeMatcher = messagePattern.matcher(messageText);

        if (typeMatcher.find()) {
            final ExceptionSummary summary = new ExceptionSummary(typeMatcher.group(1), typeMatcher.group(2));

            for (final String line : messageText.split(strings[4])) {
                if (line.startsWith(strings[6])) {
                    // Keeps the last character of the prefix
                    int trim = strings[6].length() - 1;

                    summary.setDetail(line.substring(trim));
                    summary.setMessage(messageText);
                    if (savedStrings != null) {
                        break;
                    }
                }
                if (savedStrings == null) {
                    break;
                }
            }

            return summary;
        } else {
            Matcher keyForm = fallbackPattern.matcher(messageText);
            if (keyForm.find()) {
                final String fallbackName = keyForm.group(1);
                final String[] nestedLines = messageText.split(strings[1]);

                for (final String line : nestedLines) {
                    Matcher causedBy = causePattern.matcher(line);

                    if (causedBy.find()) {
                        // Instantiate, apply and stop iteration
                        final ExceptionSummary summary = new ExceptionSummary(fallbackName, causedBy.group(2));

                        summary.setDetail(line);
                        summary.setMessage(messageText);

                        return summary;
                    }
                    if (savedStrings == null) {
                        break;
                    }
                }

                return new ExceptionSummary(fallbackName);
            }
        }

        // Unmatchable, but better than *nothing*
        return new ExceptionSummary();
    }
}
