/*
 * Parser action that turns the two matcher clauses on top of the value stack into one ClausePair.
 * run pops term1 from the top and term2 from beneath it, then passes them as (term2, term1), so
 * with B on top of A the result is ClausePair(A, B). A missing or non-clause element makes
 * singleAst throw IllegalArgumentException, and a wrong-typed element has already been popped by
 * then.
 */
package com.tellenix.glservice;

import org.parboiled.Action;
import org.parboiled.Context;
import org.parboiled.support.ValueStack;

/**
 * Replaces the two matcher clauses on top of the stack with a ClausePair, the lower one first.
 */
class ClausePairAction implements Action<ConfigElement> {
    final ParserActions actions;
    private static final String LABEL;

    static {
        // Decodes the packed label.
        final char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            final int key;
            switch (pos % 7) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 121;
                    break;
                case 4:
                    key = 18;
                    break;
                case 5:
                    key = 39;
                    break;
                default:
                    key = 80;
                    break;
            }
            // This is the same position-keyed XOR as the other actions' labels, with this class's
            // own key table and constant.
            chars[pos] = (char) (chars[pos] ^ (58 ^ key));
        }
        LABEL = new String(chars).intern();
    }

    ClausePairAction(ParserActions actions) {
        this.actions = actions;
    }

    public boolean run(Context<ConfigElement> context) {
        final ValueStack<ConfigElement> astStack = context.getValueStack();
        final ModelNodes.MatcherClause term1 = actions.singleAst(astStack, ModelNodes.MatcherClause.class);
        final ModelNodes.MatcherClause term2 = actions.singleAst(astStack, ModelNodes.MatcherClause.class);
        actions.push(astStack, new ClausePair(term2, term1));
        return true;
    }

    public String toString() {
        return LABEL;
    }


}
