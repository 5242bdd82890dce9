/*
 * Declares the persisted builtin user, with name, password, enabled flag, expiry date and roles,
 * tied to a server instance and a tenant. Getter auto-detection is off, so the JSON holds only the
 * annotated members. The split annotations on getter and setter make the password accepted on
 * input but never written, and make the enabled flag written but not read.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

@Schema(name = "User", description = "Builtin user record")
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public interface GlsUser extends SaveDispatcher, Serializable {
	@Override
	@Schema(type = "integer")
	public Long getId();
	
	@JsonIgnore
	public GlsServerInstance getInstance();
	
	public void setInstance(GlsServerInstance instance);

	/**
	 * Bean Validation requires a name that is not blank and at most 64 characters long.
	 */
	@JsonProperty
	@Schema(description = "User Name")
	@NotBlank
	@Size(min = 0, max = 64)
	public String getUser();

	public void setUser(String user);

	@JsonIgnore
	public String getPassword();
	
	@JsonProperty
	public void setPassword(final String password);

	@JsonProperty
	@Schema(description = "Is account enabled?")
	boolean isEnabled();
	
	@JsonIgnore
	public void setEnabled(final boolean enabled);
	
	@JsonProperty
	@Schema(description = "Account expiry date")
	Date getUserExpiry();

	/**
	 * Marked on both getter and setter, so roles go out and come in through JSON.
	 */
	@JsonProperty
	@Schema(description = "Roles held by the user")
	public Set<GlsUserRole> getRoles();

	@JsonProperty
	public void setRoles(final Set<GlsUserRole> roles);

	public void addRole(final GlsUserRole role);
	
	public void addRole(final String roleName);
	
	public boolean hasRole(final String roleName);
	
	public void removeRole(final GlsUserRole role);

	public boolean isModified(final int field);

	/**
	 * Set user expiry date
	 * 
	 * @param userExpiry
	 */
	void setUserExpiry(Date userExpiry);

	/**
	 * Returns a copy of the present object.
	 */
	public GlsUser copyUser();
	
    @JsonIgnore
	String getTenantId();
}
