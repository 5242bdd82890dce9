package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.conversions.DateChecks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Abstract base implementation of {@link GlsUserBuilder}
 */
public abstract class AbstractUserBuilder implements GlsUserBuilder {

    protected GlsServerInstance serverInstance = null;
    protected String user = null;
    protected String passwordHash = null;
    protected boolean enabled = true;
    protected Date userExpiry = DateChecks.getDefaultDate();
    protected List<String> roles = new ArrayList<>();

    private static String[] sharedArray;

    static
    {
        if (AbstractUserBuilder.getSharedArray() == null)
        {
            AbstractUserBuilder.setSharedArray(new String[3]);
        }
    }

    /**
     * Sets the server instance (required)
     * @param instance the server instance
     * @return the builder for the GLS user db persistence entity
     */
    @Override
    public GlsUserBuilder setServerInstance(GlsServerInstance instance) {
        this.serverInstance = instance;
        return this;
    }

    /**
     * Sets the user name
     * @param user the user name
     * @return the builder
     */
    @Override
    public GlsUserBuilder setUser(String user) {
        this.user = user;
        return this;
    }

    /**
     * Sets the user's password hash
     * @param pwHash password hash
     * @return the builder
     */
    @Override
    public GlsUserBuilder setPasswordHash(String pwHash) {
        this.passwordHash = pwHash;
        return this;
    }

    /**
     * Sets the user's status flag
     * @param enabled boolean
     * @return the builder
     */
    @Override
    public GlsUserBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Sets the user's expiry date
     * @param date expiry
     * @return the builder
     */
    @Override
    public GlsUserBuilder setUserExpiry(Date date) {
        this.userExpiry = date;
        return this;
    }
    /**
     * Adds a role for this user
     * @param role role
     * @return the builder
     */
    @Override
    public GlsUserBuilder addRole(String role) {
        this.roles.add(role);
        return this;
    }

    public static void setSharedArray(String[] sharedArray) {
        AbstractUserBuilder.sharedArray = sharedArray;
    }

    public static String[] getSharedArray() {
        return sharedArray;
    }
}
