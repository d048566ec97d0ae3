/*
 * Contract for one role synchronization pass that returns a result string.
 */
package com.hs.bf.security.authentication.dao;

public interface BizFlowRolesSynchronization  {
	String syncRoles();
}
