/*
 * Stand-in for the report server's multi-tenancy settings: the separator in tenant-qualified
 * names such as "ROLE_USER|organization_1".
 */
package com.jaspersoft.jasperserver.multipleTenancy;

public class MultiTenancyConfiguration {

	private String qualifiedNameSeparator = "|";

	public String getQualifiedNameSeparator() {
		return qualifiedNameSeparator;
	}

	public void setQualifiedNameSeparator(String qualifiedNameSeparator) {
		this.qualifiedNameSeparator = qualifiedNameSeparator;
	}
}
