/*
 * Stand-in for the report server's user and role service interface; MTUserAuthorityService
 * implements it.
 */
package com.jaspersoft.jasperserver.api.metadata.user.service;

import com.jaspersoft.jasperserver.api.common.domain.ExecutionContext;

import java.util.List;

public interface UserAuthorityService {

	/** All roles of all tenants; the stand-in applies no filter criteria. */
	List getRoles(ExecutionContext context, Object filterCriteria);
}
