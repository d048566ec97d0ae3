/*
 * Stand-in for the report server's repository Resource: a resource or folder known by its URI.
 */
package com.jaspersoft.jasperserver.api.metadata.common.domain;

public class Resource {

	private final String uri;

	public Resource(String uri) {
		this.uri = uri;
	}

	public String getURIString() {
		return uri;
	}
}
