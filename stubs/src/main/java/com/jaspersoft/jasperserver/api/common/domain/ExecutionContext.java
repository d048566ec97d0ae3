/*
 * Stand-in for the report server's ExecutionContext (the real one ships with the report server,
 * which no registry serves). The plug-in only passes it on to the report server's services.
 */
package com.jaspersoft.jasperserver.api.common.domain;

public class ExecutionContext {
}
