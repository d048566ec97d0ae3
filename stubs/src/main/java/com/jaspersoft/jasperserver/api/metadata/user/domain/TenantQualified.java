/*
 * Stand-in for the report server's TenantQualified: anything that belongs to a tenant.
 */
package com.jaspersoft.jasperserver.api.metadata.user.domain;

public interface TenantQualified {

	/** The tenant's ID, or null for an object outside every tenant. */
	String getTenantId();
}
