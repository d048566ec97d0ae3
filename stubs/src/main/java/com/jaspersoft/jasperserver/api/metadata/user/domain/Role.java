/*
 * Stand-in for the report server's Role: a name within a tenant, defined internally or externally.
 */
package com.jaspersoft.jasperserver.api.metadata.user.domain;

public class Role implements TenantQualified {

	private String roleName;
	private String tenantId;
	private boolean externallyDefined;

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public boolean isExternallyDefined() {
		return externallyDefined;
	}

	public void setExternallyDefined(boolean externallyDefined) {
		this.externallyDefined = externallyDefined;
	}

	public String toString() {
		return roleName + (tenantId == null ? "" : "|" + tenantId) + (externallyDefined ? " (external)" : "");
	}
}
