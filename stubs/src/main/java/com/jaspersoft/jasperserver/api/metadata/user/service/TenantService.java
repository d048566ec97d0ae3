/*
 * Stand-in for the report server's tenant service: the tenants held in memory.
 */
package com.jaspersoft.jasperserver.api.metadata.user.service;

import com.jaspersoft.jasperserver.api.common.domain.ExecutionContext;
import com.jaspersoft.jasperserver.api.metadata.user.domain.Tenant;

import java.util.ArrayList;
import java.util.List;

public class TenantService {

	private List<Tenant> tenants = new ArrayList<Tenant>();

	/** The tenant with this ID, or null when there is none. */
	public Tenant getTenant(ExecutionContext context, String tenantId) {
		for (Tenant tenant : tenants) {
			if (tenant.getId().equals(tenantId)) {
				return tenant;
			}
		}
		return null;
	}

	public void setTenants(List<Tenant> tenants) {
		this.tenants = tenants;
	}
}
