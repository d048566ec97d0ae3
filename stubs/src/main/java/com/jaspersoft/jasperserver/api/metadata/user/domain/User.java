/*
 * Stand-in for the report server's User: a user name within a tenant.
 */
package com.jaspersoft.jasperserver.api.metadata.user.domain;

public class User implements TenantQualified {

	private String username;
	private String tenantId;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
