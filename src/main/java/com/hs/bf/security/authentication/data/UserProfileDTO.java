package com.hs.bf.security.authentication.data;

import java.io.Serializable;
import java.util.List;

/**
 * UserProfileDTO Class
 *
 * The profile of an authenticated BizFlow user: the user ID, the password and the roles
 * granted from BizFlow.
 */
public class UserProfileDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String password;
	private boolean authenticated;
	private List<String> roles;

	public UserProfileDTO(String userId, String password, boolean authenticated, List<String> roles) {
		this.userId = userId;
		this.password = password;
		this.authenticated = authenticated;
		this.roles = roles;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the roles
	 */
	public List<String> getRoles() {
		return roles;
	}
}
