/*
 * Parser action that combines two matcher clauses. run pops the top clause, then the one beneath
 * it, and pushes one AndOrMatcherClause holding them in stack order, so the earlier-parsed clause
 * comes first. Both pops go through ParserActions.singleAst, which throws IllegalArgumentException
 * on an empty stack or a non-clause element. LABEL is built once at class load and is what
 * toString reports.
 */
package com.tellenix.glservice;

import org.parboiled.Action;
import org.parboiled.Context;
import org.parboiled.support.ValueStack;

/**
 * Replaces the two matcher clauses on top of the stack with an AndOrMatcherClause, the lower one first.
 */
class AndOrMatcherAction implements Action<ConfigElement> {
    final ParserActions actions;
    private static final String LABEL;

    static {
        // Decodes the packed label.
        final char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            final int key;
            switch (pos % 7) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 30;
                    break;
                case 4:
                    key = 38;
                    break;
                case 5:
                    key = 79;
                    break;
                default:
                    key = 23;
                    break;
            }
            // Each character is XORed with a key chosen by its position modulo 7, combined with a
            // fixed value, so the keys repeat every seven characters.
            chars[pos] = (char) (chars[pos] ^ (82 ^ key));
        }
        LABEL = new String(chars).intern();
    }

    AndOrMatcherAction(ParserActions actions) {
        this.actions = actions;
    }

    public boolean run(Context<ConfigElement> context) {
        final ValueStack<ConfigElement> astStack = context.getValueStack();
        // The top of the stack is the right-hand clause, so it must be popped before the left one.
        final ModelNodes.MatcherClause term2 = actions.singleAst(astStack, ModelNodes.MatcherClause.class);
        final ModelNodes.MatcherClause term1 = actions.singleAst(astStack, ModelNodes.MatcherClause.class);
        actions.push(astStack, new AndOrMatcherClause(term1, term2));
        return true;
    }

    public String toString() {
        return LABEL;
    }

}
