/*
 * Combines two child matcher clauses into one that matches host criteria when either child
 * matches. Jackson builds it from the "match1" and "match2" properties. matches evaluates both
 * children, logs each child's id and result at trace level using labels decoded once in the static
 * initializer, and returns their logical OR. getId joins the two child ids around a decoded label,
 * so nested clauses yield a composite id.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

class AndOrMatcherClause extends ModelNodes.MatcherClause
{
    @JsonProperty("match1")
    private final ModelNodes.MatcherClause match1;

    @JsonProperty("match2")
    private final ModelNodes.MatcherClause match2;

    /**
     * Five slots: index 0 joins the child ids in getId, and indexes 1 to 4 frame the trace message
     * in matches.
     */
    private static final String labels[];

    // Decodes the labels from two packed sources; after the first entry of a source,
    // every entry is preceded by a char holding its length
    static
    {
        String packed[] = {"", ""};
        int firstLengths[] = {2, 4};
        int keys[] = {88, 42};
        String decoded[] = new String[5];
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
                // Each entry is read from pos with the current length, and every char is XORed
                // with the source's key combined with a mask that cycles every seven positions,
                // restarting at position zero for each entry.
                char chars[] = data.substring(pos, pos + length).toCharArray();
                for(int i = 0; i < chars.length; i++)
                {
                    int mask;
                    if(i % 7 == 0)
                        mask = 112;
                    else if(i % 7 == 1)
                        mask = 105;
                    else if(i % 7 == 2)
                        mask = 16;
                    else if(i % 7 == 3)
                        mask = 81;
                    else if(i % 7 == 4)
                        mask = 40;
                    else if(i % 7 == 5)
                        mask = 94;
                    else
                        mask = 20;
                    chars[i] = (char) (chars[i] ^ (keys[source] ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                pos += length;
                if(pos >= data.length())
                    break;
                // The char after an entry gives the next entry's length. With first length 2,
                // chars 0 and 1 form entry one, char 2 holds a length n, and chars 3 to 2+n form
                // entry two.
                length = data.charAt(pos);
                pos++;
            }
        }
        labels = decoded;
    }

    @JsonCreator
    public AndOrMatcherClause(@JsonProperty("match1") ModelNodes.MatcherClause match1, @JsonProperty("match2") ModelNodes.MatcherClause match2)
    {
        this.match1 = match1;
        this.match2 = match2;
    }

    @Override
    public boolean matches(HostMatchCriteria ruleParameters)
    {
        // Fails with NullPointerException when a child is missing, for example when the JSON
        // omitted "match1" or "match2", because the creator stores whatever it receives.
        Preconditions.checkNotNull(match1);
        Preconditions.checkNotNull(match2);
        // Both children are evaluated before combining, with no short-circuit, so the trace line
        // can report both results.
        boolean firstMatch = match1.matches(ruleParameters);
        boolean secondMatch = match2.matches(ruleParameters);
        // The message is passed as a supplier rather than as a built string, which leaves its
        // construction to the logger.
        CacheRegistry.logger().fmtTrace(() -> new StringBuilder().append(labels[1]).append(match1.getId()).append(labels[2]).append(firstMatch)
            .append(' ').append(match2.getId()).append(labels[3]).append(secondMatch).append(labels[4])
            .append(ruleParameters).toString());
        // True when at least one child matches; for example, false and true gives true.
        return firstMatch || secondMatch;
    }

    @JsonIgnore
    @Override
    public String getId()
    {
        // For example, child ids "a" and "b" give "a", a space, label 0, a space, then "b". A null
        // child throws NullPointerException here.
        return match1.getId() + ' ' + labels[0] + ' ' + match2.getId();
    }
}
