/*
 * Stand-in for the report server's Tenant: an organization and the repository folder it owns.
 */
package com.jaspersoft.jasperserver.api.metadata.user.domain;

public class Tenant {

	private String id;
	private String tenantFolderUri;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTenantFolderUri() {
		return tenantFolderUri;
	}

	public void setTenantFolderUri(String tenantFolderUri) {
		this.tenantFolderUri = tenantFolderUri;
	}
}
