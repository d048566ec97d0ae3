/*
 * Stand-in for the report server's User: a user known by name.
 */
package com.jaspersoft.jasperserver.api.metadata.user.domain;

public class User {

	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
