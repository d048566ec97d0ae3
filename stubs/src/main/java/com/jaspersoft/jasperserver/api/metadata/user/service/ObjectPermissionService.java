/*
 * Stand-in for the report server's permission service: explicit permissions held in memory, and
 * inherited ones found by walking up the folder chain.
 */
package com.jaspersoft.jasperserver.api.metadata.user.service;

import com.jaspersoft.jasperserver.api.common.domain.ExecutionContext;
import com.jaspersoft.jasperserver.api.metadata.common.domain.Resource;
import com.jaspersoft.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.jaspersoft.jasperserver.api.metadata.user.domain.Role;

import java.util.ArrayList;
import java.util.List;

public class ObjectPermissionService {

	private List<ObjectPermission> permissions = new ArrayList<ObjectPermission>();

	/** The permissions set on exactly this resource for this role. */
	public List getObjectPermissionsForObjectAndRecipient(ExecutionContext context, Resource resource, Object recipient) {
		return findPermissions(resource.getURIString(), recipient);
	}

	/**
	 * The mask set on the nearest folder above the resource for this role, or 0 (no access) when no
	 * folder above it has one.
	 */
	public int getInheritedObjectPermissionMask(ExecutionContext context, Resource resource, Object recipient) {
		String uri = resource.getURIString();
		while (!"/".equals(uri)) {
			uri = uri.lastIndexOf('/') > 0 ? uri.substring(0, uri.lastIndexOf('/')) : "/";
			List<ObjectPermission> found = findPermissions(uri, recipient);
			if (!found.isEmpty()) {
				return found.get(0).getPermissionMask();
			}
		}
		return 0;
	}

	private List<ObjectPermission> findPermissions(String uri, Object recipient) {
		List<ObjectPermission> found = new ArrayList<ObjectPermission>();
		for (ObjectPermission permission : permissions) {
			if (permission.getUri().equals(uri) && permission.getPermissionRecipient().equals(((Role) recipient).getRoleName())) {
				found.add(permission);
			}
		}
		return found;
	}

	public void setPermissions(List<ObjectPermission> permissions) {
		this.permissions = permissions;
	}
}
