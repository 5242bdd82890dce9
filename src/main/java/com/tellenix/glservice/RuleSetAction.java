package com.tellenix.glservice;

import java.util.List;

import org.parboiled.Action;
import org.parboiled.Context;
import org.parboiled.errors.ParsingException;
import org.parboiled.support.ValueStack;

/**
 * Builds a ModelRuleSet from the license rules, the partition list and the rule body on the value stack.
 */
class RuleSetAction implements Action<ConfigElement> {
    final ParserActions actions;
    private static final String[] MESSAGES;

    static {
        // Decodes the packed message strings.
        final String[] strings = new String[2];
        int count = 0;
        final String packed = "";
        final int packedLength = packed.length();
        char segmentLength = '\u0005';
        int offset = -1;
        while (true) {
            if (packed.isEmpty()) break;
            offset++;
            final char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                final int key;
                switch (pos % 7) {
                    case 0:
                        key = 106;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 66;
                        break;
                    case 3:
                        key = 1;
                        break;
                    case 4:
                        key = 119;
                        break;
                    case 5:
                        key = 100;
                        break;
                    default:
                        key = 62;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (62 ^ key));
            }
            strings[count++] = new String(chars).intern();
            if ((offset += segmentLength) >= packedLength) {
                break;
            }
            segmentLength = packed.charAt(offset);
        }
        MESSAGES = strings;
    }

    RuleSetAction(ParserActions actions) {
        this.actions = actions;
    }

    /**
     * Runs the action.
     * <p>
     * Pops the license rules, the partition list (a new one when absent) and the rule body, and
     * pushes a <code>ModelRuleSet</code> built from them.
     *
     * @param context context for action
     * @return {@code true} when the rule set was pushed
     * @throws ParsingException when the rule body holds no rules
     */
    public boolean run(Context<ConfigElement> context) {
        final ValueStack<ConfigElement> astStack = context.getValueStack();
        final List<LicenseRule> licenseRules = actions.popAll(astStack, LicenseRule.class);
        final PartitionList partitions = actions.popOrCreate(astStack, PartitionList.class);
        final RuleBody body = actions.singleAst(astStack, RuleBody.class);

        if (body.getRules().isEmpty()) {
            throw new ParsingException(MESSAGES[1]);
        }

        actions.push(astStack, new ModelRuleSet(body.getRules(), partitions, licenseRules));
        return true;
    }

    public String toString() {
        return MESSAGES[0];
    }


}
