/*
 * Stand-in for the report server's session attribute manager: reads the flow request's session.
 */
package com.jaspersoft.ji.adhoc.service;

import org.springframework.webflow.execution.RequestContext;

public class SessionAttributeManager {

	private static final SessionAttributeManager INSTANCE = new SessionAttributeManager();

	public static SessionAttributeManager getInstance() {
		return INSTANCE;
	}

	public Object getSessionAttribute(String name, RequestContext context) {
		return context.getExternalContext().getSessionMap().get(name);
	}
}
