/*
 * Declares one role held by a builtin user, with a link back to that user and the role name as a
 * string.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

/**
 * Persistent representation of a user role
 */
@Schema(name = "UserRole", description = "Role assigned to user")
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public interface GlsUserRole extends SaveDispatcher, Serializable {
	/**
	 * Has no Jackson annotation and getter detection is off, so the back link to the user stays
	 * out of the JSON and serializing a user's role set does not loop back into the user.
	 */
	public GlsUser getUser();

	@JsonProperty
	@NotBlank
	@Schema(
			description = "Role that can be assigned to an user.",
			type = "string", allowableValues = {
			    "ROLE_OPERATOR",
			    "ROLE_GLOBALREAD",
			    "ROLE_ADMIN",
			    "ROLE_READ" ,
			    "ROLE_PRODUCER",
			    "ROLE_RESERVATIONS",
			    "ROLE_DROPCLIENT"})
	public String getRole();
	
}
