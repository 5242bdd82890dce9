/*
 * Inverts a single child matcher clause that Jackson builds from the "not" property. matches
 * evaluates the child, writes a trace message with the child's id and result using labels decoded
 * once in the static initializer, and returns the opposite result. getId prefixes the child id
 * with a decoded label, so a negated combined clause gets a composite id.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

class NotMatcherClause extends ModelNodes.MatcherClause
{
    @JsonProperty("not")
    private final ModelNodes.MatcherClause negated;

    /**
     * Four slots: index 0 prefixes the id in getId, and indexes 1, 2 and 3 frame the trace message
     * in matches.
     */
    private static final String labels[];

    // Decodes the labels from two packed sources; after the first entry of a source,
    // every entry is preceded by a char holding its length
    static
    {
        String packed[] = {"", ""};
        int firstLengths[] = {4, 5};
        int keys[] = {96, 77};
        String decoded[] = new String[4];
        int count = 0;
        for(int source = 0; source < packed.length; source++)
        {
            String data = packed[source];
            int length = firstLengths[source];
            int pos = 0;
            while(true)
            {
                if(data.isEmpty())
                    break;
                char chars[] = data.substring(pos, pos + length).toCharArray();
                for(int i = 0; i < chars.length; i++)
                {
                    int mask;
                    if(i % 7 == 0)
                        mask = 106;
                    else if(i % 7 == 1)
                        mask = 11;
                    else if(i % 7 == 2)
                        mask = 38;
                    else if(i % 7 == 3)
                        mask = 92;
                    else if(i % 7 == 4)
                        mask = 124;
                    else if(i % 7 == 5)
                        mask = 103;
                    else
                        mask = 52;
                    // Each char is XORed with the source's key combined with a mask that cycles
                    // every seven positions, restarting at position zero for each entry.
                    chars[i] = (char) (chars[i] ^ (keys[source] ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                pos += length;
                if(pos >= data.length())
                    break;
                // The char after an entry gives the next entry's length. With first length 4,
                // chars 0 to 3 form entry one and char 4 holds the length of entry two.
                length = data.charAt(pos);
                pos++;
            }
        }
        labels = decoded;
    }

    @JsonCreator
    public NotMatcherClause(@JsonProperty("not") ModelNodes.MatcherClause matcher)
    {
        this.negated = matcher;
    }

    @Override
    public boolean matches(HostMatchCriteria ruleParameters)
    {
        // Throws NullPointerException when the JSON had no "not" child.
        Preconditions.checkNotNull(negated);
        boolean matches = negated.matches(ruleParameters);
        // Labels are used in the order 1, 3, 2, so the message gives the child id, then its
        // result, then the criteria.
        CacheRegistry.logger().fmtTrace(() -> new StringBuilder().append(labels[1]).append(negated.getId()).append(labels[3]).append(matches).append(labels[2]).append(ruleParameters).toString());
        // For example, a child result of true gives false.
        return !matches;
    }

    @JsonIgnore
    @Override
    public String getId()
    {
        // No null check here, so a missing child throws NullPointerException.
        return labels[0] + negated.getId();
    }
}
