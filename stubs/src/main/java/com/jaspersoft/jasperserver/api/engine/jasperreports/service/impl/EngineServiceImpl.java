/*
 * Stand-in for the report server's EngineServiceImpl: only the static call the plug-in makes.
 */
package com.jaspersoft.jasperserver.api.engine.jasperreports.service.impl;

import com.jaspersoft.jasperserver.api.common.domain.ExecutionContext;

public class EngineServiceImpl {

	/** The stand-in keeps no separate runtime context: the given one is used as it is. */
	public static ExecutionContext getRuntimeExecutionContext(ExecutionContext context) {
		return context;
	}
}
