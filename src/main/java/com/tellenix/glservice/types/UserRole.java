package com.tellenix.glservice.types;

/**
 * The roles a REST API user can hold. A role is held as the string of its name (the authority of
 * the authenticated user, the role column of a stored user), and {@link #matches(String)}
 * compares such a string with the constant.
 */
public enum UserRole {
    ROLE_OPERATOR,
    ROLE_GLOBALREAD,
    ROLE_ADMIN,
    ROLE_READ,
    ROLE_PRODUCER,
    ROLE_RESERVATIONS,
    ROLE_DROPCLIENT,
    ROLE_TENANTEDIT,
    ROLE_GLOBAL_ADMIN,
    ROLE_WHITELIST,
    ROLE_SECURITY_REQUIRED,
    ROLE_CAPABILITY;

    /**
     * Tells whether a role held as a string is this role.
     *
     * @param role a role name, such as an authority of the current user
     * @return true if the string is this constant's name
     */
    public boolean matches(String role) {
        return name().equals(role);
    }
}
