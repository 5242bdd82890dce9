package com.tellenix.lm.bs.domain;

/**
 * A named configuration set: the values of one scope (for example an instance, an enterprise or a
 * tenant). A set may have a parent set whose values apply where the set holds none; the level
 * tells how deep the set stands in that chain. The server's entity implements it.
 */
public interface ConfigSet {

    /**
     * @return the set's database id, or {@code null} before it is saved
     */
    Object getId();

    ConfigSet getParent();

    void setParent(ConfigSet parent);

    String getName();

    void setName(String name);

    int getLevel();

    void setLevel(int level);

    /**
     * @return the persistence context the set belongs to, or {@code null} where there is none
     */
    Object getContext();
}
