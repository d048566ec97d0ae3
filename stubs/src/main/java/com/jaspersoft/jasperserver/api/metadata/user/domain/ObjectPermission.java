/*
 * Stand-in for the report server's ObjectPermission: a permission mask that a role holds on a
 * repository URI.
 */
package com.jaspersoft.jasperserver.api.metadata.user.domain;

public class ObjectPermission {

	private String uri;
	private String permissionRecipient;
	private int permissionMask;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/** The role name that holds the permission. */
	public Object getPermissionRecipient() {
		return permissionRecipient;
	}

	public void setPermissionRecipient(String permissionRecipient) {
		this.permissionRecipient = permissionRecipient;
	}

	public int getPermissionMask() {
		return permissionMask;
	}

	public void setPermissionMask(int permissionMask) {
		this.permissionMask = permissionMask;
	}
}
