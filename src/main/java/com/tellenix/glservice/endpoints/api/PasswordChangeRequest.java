package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.api.misc.PasswordPolicy;
import com.tellenix.glservice.exceptions.ApiException;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Request body of a password change: the current password and the one that replaces it.
 */
@Schema(name = "PasswordChangeRequest")
public class PasswordChangeRequest {

    private String oldPassword;
    private String newPassword;

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    /**
     * Checks that both passwords are given and that the new one meets the password policy.
     *
     * @param passwords the request
     * @throws ApiException if a password is missing or the new one is too weak
     */
    public static void validate(PasswordChangeRequest passwords) throws ApiException {
        if (passwords == null || passwords.getOldPassword() == null || passwords.getNewPassword() == null) {
            throw new ApiException("glsErr.passwordChangeIncomplete");
        }
        new PasswordPolicy().validatePassword(passwords.getNewPassword());
    }
}
