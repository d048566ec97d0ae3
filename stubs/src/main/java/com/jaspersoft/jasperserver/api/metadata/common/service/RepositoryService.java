/*
 * Stand-in for the report server's repository: an in-memory set of resource and folder URIs.
 */
package com.jaspersoft.jasperserver.api.metadata.common.service;

import com.jaspersoft.jasperserver.api.common.domain.ExecutionContext;
import com.jaspersoft.jasperserver.api.metadata.common.domain.Resource;

import java.util.ArrayList;
import java.util.List;

public class RepositoryService {

	private List<String> resources = new ArrayList<String>();
	private List<String> folders = new ArrayList<String>();

	/** The resource at this URI, or null when there is none. */
	public Resource getResource(ExecutionContext context, String uri) {
		return resources.contains(uri) ? new Resource(uri) : null;
	}

	/** The folder at this URI, or null when there is none. */
	public Resource getFolder(ExecutionContext context, String uri) {
		return folders.contains(uri) ? new Resource(uri) : null;
	}

	public void setResources(List<String> resources) {
		this.resources = resources;
	}

	public void setFolders(List<String> folders) {
		this.folders = folders;
	}
}
