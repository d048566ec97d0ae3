/*
 * Stand-in for the report server's web utilities: only the execution context of a flow request.
 */
package com.jaspersoft.jasperserver.war.common;

import com.jaspersoft.jasperserver.api.common.domain.ExecutionContext;

import org.springframework.webflow.execution.RequestContext;

public class JasperServerUtil {

	public static ExecutionContext getExecutionContext(RequestContext context) {
		return new ExecutionContext();
	}
}
