/*
 * Parser action that negates the most recent matcher clause. run pops exactly one MatcherClause
 * via singleAst and pushes a NotMatcherClause wrapping it, so the stack depth is unchanged. It
 * always returns true and leaves failure to the IllegalArgumentException that singleAst throws on
 * an empty stack or a non-clause top, which is popped before the check. toString reports LABEL,
 * built once when the class loads.
 */
package com.tellenix.glservice;

import org.parboiled.Action;
import org.parboiled.Context;
import org.parboiled.support.ValueStack;

/**
 * Replaces the matcher clause on top of the stack with its negation.
 */
class NotMatcherAction implements Action<ConfigElement> {
    final ParserActions actions;
    private static final String LABEL;

    static {
        // Decodes the packed label.
        final char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            final int key;
            switch (pos % 7) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 115;
                    break;
                case 4:
                    key = 94;
                    break;
                case 5:
                    key = 123;
                    break;
                default:
                    key = 54;
                    break;
            }
            // This is a position-keyed XOR: the key cycles every seven characters and is combined
            // with this class's fixed constant.
            chars[pos] = (char) (chars[pos] ^ (93 ^ key));
        }
        LABEL = new String(chars).intern();
    }

    NotMatcherAction(ParserActions actions) {
        this.actions = actions;
    }

    public boolean run(Context<ConfigElement> context) {
        final ValueStack<ConfigElement> astStack = context.getValueStack();
        final ModelNodes.MatcherClause matcherClause = actions.singleAst(astStack, ModelNodes.MatcherClause.class);
        actions.push(astStack, new NotMatcherClause(matcherClause));
        return true;
    }

    public String toString() {
        return LABEL;
    }

}
