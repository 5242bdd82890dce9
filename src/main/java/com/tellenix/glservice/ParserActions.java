package com.tellenix.glservice;

import com.tellenix.glservice.logging.FormatLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.parboiled.Action;
import org.parboiled.support.ValueStack;

public class ParserActions {
    private static final FormatLogger LOGGER = FormatLogger.getLogger(ParserActions.class);
    private static final boolean DEBUG = false;
    private final Set<String> seenNames = new HashSet<>();
    private static final String[] MESSAGES;

    static {
        // Decodes the packed message strings, read from two blocks with different seeds.
        final String[] strings = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u0014';
        int seed = 52;
        boolean secondBlock = false;
        int offset = -1;
        while (true) {
            offset++;
            final char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                final int key;
                switch (pos % 7) {
                    case 0:
                        key = 90;
                        break;
                    case 1:
                        key = 44;
                        break;
                    case 2:
                        key = 40;
                        break;
                    case 3:
                        key = 17;
                        break;
                    case 4:
                        key = 32;
                        break;
                    case 5:
                        key = 8;
                        break;
                    default:
                        key = 25;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (seed ^ key));
            }
            strings[count++] = new String(chars).intern();
            if ((offset += segmentLength) < packedLength) {
                segmentLength = packed.charAt(offset);
            } else if (!secondBlock) {
                packed = "";
                packedLength = packed.length();
                segmentLength = '\u0006';
                offset = -1;
                seed = 17;
                secondBlock = true;
            } else {
                break;
            }
        }
        MESSAGES = strings;
    }

    static void push(ValueStack<ConfigElement> t, ConfigElement node) {
        t.push(node);
    }

    /**
     * @return top of stack element of expect type
     */
    @Nonnull
    @SuppressWarnings("unchecked")
    static <T extends ConfigElement> T singleAst(ValueStack<ConfigElement> t, Class<T> valueType) {
        if (t.isEmpty()) {
            // Empty is not valid to this action.
            throw new IllegalArgumentException(valueType.getSimpleName());
        }
        final ConfigElement ce = t.pop();
        try {
            if (valueType.isAssignableFrom(ce.getClass())) {
                return valueType.cast(ce);
            }
        } catch (IllegalArgumentException iae) {
            throw passThrough(iae);
        }
        throw new IllegalArgumentException(MESSAGES[2] + valueType.getSimpleName() + MESSAGES[4] + ce.getClass().getSimpleName());
    }

    /**
     * If the node on the top of stack is of the expected type, pop and return it.
     * Otherwise return a new node of the expected type.
     */
    @SuppressWarnings("unchecked")
    static <T extends ConfigElement> T popOrCreate(ValueStack<ConfigElement> t, Class<T> valueType) {
        if (!t.isEmpty()) {
            final ConfigElement ce = t.pop();
            //noinspection Duplicates
            if (valueType.isAssignableFrom(ce.getClass())) {
                return (T) (ce);
            }
            t.push(ce);
        }
        try {
            return valueType.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new IllegalArgumentException(MESSAGES[0] + valueType.getSimpleName());
        }
    }

    /**
     * Conditional pop from stack.
     * If the valueType node is on top of stack, pop and return it.
     * Otherwise return the default.
     */
    @SuppressWarnings("unchecked")
    static <T extends ConfigElement> T popOrDefault(ValueStack<ConfigElement> t, Class<T> valueType, T dflt) {
        if (!t.isEmpty()) {
            final ConfigElement ce = t.pop();
            try {
                if (valueType.isAssignableFrom(ce.getClass())) {
                    return valueType.cast(ce);
                }
            } catch (IllegalArgumentException iae) {
                throw passThrough(iae);
            }
            t.push(ce);
        }
        return dflt;
    }

    /**
     * Removes the {@code valueType} elements from the stack until the last one is encountered, which is left
     * intact on the stack.
     *
     * @param t         the stack node for the parser rule
     * @param valueType rules inputs.
     * @return a list of those elements in the original order.
     */
    static <T extends ConfigElement> List<T> popAll(ValueStack<ConfigElement> t, Class<T> valueType) {
        List<T> children = new ArrayList<>();
        while (!isLast(t)) {
            final ConfigElement ce = t.pop();
            try {
                if (valueType.isAssignableFrom(ce.getClass())) {
                    children.add(valueType.cast(ce));
                } else {
                    t.push(ce);
                    break;
                }
            } catch (IllegalArgumentException iae) {
                throw passThrough(iae);
            }
        }
        Collections.reverse(children);
        return children;
    }

    private static boolean isLast(ValueStack<ConfigElement> t) {
        final ConfigElement ce = t.pop();
        boolean ret = t.isEmpty();
        t.push(ce);
        return ret;
    }

    private static <T extends ConfigElement> Optional<T> findFirst(ValueStack<ConfigElement> t, Class<T> valueType) {
        for (ConfigElement ce : t) {
            try {
                if (valueType.isAssignableFrom(ce.getClass())) {
                    return Optional.of(valueType.cast(ce));
                }
            } catch (IllegalArgumentException iae) {
                throw passThrough(iae);
            }
        }
        return Optional.empty();
    }

    private static void trace(ValueStack<ConfigElement> t, String tag) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(tag);
            int ti = 0;
            for (ConfigElement ce : t) {
                LOGGER.trace(MESSAGES[1] + (ti++) + MESSAGES[5] + ce.getClass().getSimpleName() + MESSAGES[3] + ce);
            }
        }
    }

    Action<ConfigElement> ruleSetAction() {
        return new RuleSetAction(this);
    }

    Action<ConfigElement> pushAction() {
        return new PushAction(this);
    }

    Action<ConfigElement> choiceAction() {
        return new ChoiceAction(this);
    }

    Action<ConfigElement> optionalAction() {
        return new OptionalAction(this);
    }

    Action<ConfigElement> repeatAction() {
        return new RepeatAction(this);
    }

    Action<ConfigElement> lookaheadAction() {
        return new LookaheadAction(this);
    }

    Action<ConfigElement> notAction() {
        return new NotAction(this);
    }

    Action<ConfigElement> charAction() {
        return new CharAction(this);
    }

    Action<ConfigElement> stringAction() {
        return new StringAction(this);
    }

    Action<ConfigElement> notMatcherAction() {
        return new NotMatcherAction(this);
    }

    Action<ConfigElement> clausePairAction() {
        return new ClausePairAction(this);
    }

    Action<ConfigElement> andOrMatcherAction() {
        return new AndOrMatcherAction(this);
    }

    Action<ConfigElement> listAction() {
        return new ListAction(this);
    }

    Action<ConfigElement> mergeAction() {
        return new MergeAction(this);
    }

    Action<ConfigElement> wrapAction() {
        return new WrapAction(this);
    }

    Action<ConfigElement> reduceAction() {
        return new ReduceAction(this);
    }

    Action<ConfigElement> valueAction() {
        return new ValueAction(this);
    }

    Action<ConfigElement> flattenAction() {
        return new FlattenAction(this);
    }

    Action<ConfigElement> nameAction() {
        return new NameAction(this);
    }

    Action<ConfigElement> clauseListAction() {
        return new ClauseListAction(this);
    }

    Action<ConfigElement> clauseSetAction() {
        return new ClauseSetAction(this);
    }

    Action<ConfigElement> clauseMapAction() {
        return new ClauseMapAction(this);
    }

    Action<ConfigElement> clauseFilterAction() {
        return new ClauseFilterAction(this);
    }

    Action<ConfigElement> clauseSortAction() {
        return new ClauseSortAction(this);
    }

    Action<ConfigElement> clauseJoinAction() {
        return new ClauseJoinAction(this);
    }

    Action<ConfigElement> clauseSplitAction() {
        return new ClauseSplitAction(this);
    }

    Action<ConfigElement> clauseTrimAction() {
        return new ClauseTrimAction(this);
    }

    Action<ConfigElement> clauseCopyAction() {
        return new ClauseCopyAction(this);
    }

    Action<ConfigElement> clauseReverseAction() {
        return new ClauseReverseAction(this);
    }

    Action<ConfigElement> clauseCountAction() {
        return new ClauseCountAction(this);
    }

    Action<ConfigElement> clauseEmitAction() {
        return new ClauseEmitAction(this);
    }

    private static <E extends Exception> E passThrough(E exception) {
        return exception;
    }

}
