package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.TimestampFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * BaseUserBuilder provides concrete implementations for setting the fields of the `GlsUserBuilder` interface.
 * It handles the construction of a GlsUser object by storing various identifying and
 * descriptive attributes related to the user's credentials and status.
 * <p>
 * This class is intended to be extended by a concrete builder class.
 */
public abstract class BaseUserBuilder implements GlsUserBuilder {

    protected GlsServerInstance serverInstance;
    protected String userName;
    protected String passwordHash;
    protected boolean enabled;
    protected Date userExpiry;
    protected List<String> roles;

    /**
     * Base constructor that sets default values for the builder.
     */
    public BaseUserBuilder() {
        this.serverInstance = null;
        this.userName = null;
        this.passwordHash = null;
        this.enabled = true;
        this.userExpiry = TimestampFormatter.defaultDate();
        this.roles = new ArrayList<>();
    }

    /**
     * Sets the GLS server instance.
     * @param serverInstance The server instance.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserBuilder withInstance(GlsServerInstance serverInstance) {
        this.serverInstance = serverInstance;
        return this;
    }

    /**
     * Sets the username of the GlsUser
     * @param userName The username.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserBuilder withUser(String userName) {
        this.userName = userName;
        return this;
    }

    /**
     * Sets the password hash for the GlsUser
     * @param passwordHash The password hash.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserBuilder withPassword(String passwordHash) {
        this.passwordHash = passwordHash;
        return this;
    }

    /**
     * Sets the enabled flag for the GlsUser
     * @param enabled The enabled flag.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserBuilder withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Sets the expiry date for the GlsUser
     * @param userExpiry The expiry date.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserBuilder withUserExpiry(Date userExpiry) {
        this.userExpiry = userExpiry;
        return this;
    }

    /**
     * Adds a role to the GlsUser
     * @param role The role.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsUserBuilder withRole(String role) {
        this.roles.add(role);
        return this;
    }

    /**
     * Sets and returns the shared context string.
     */
    public static void setCurrentContext(String currentContext) {
        BaseUserBuilder.currentContext = currentContext;
    }
    public static String getCurrentContext() {
        return currentContext;
    }


    private static String currentContext;

    static {
        if (getCurrentContext() == null){
            setCurrentContext("");
        }
    }

}
