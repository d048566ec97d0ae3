/*
 * Single entry point that starts role synchronization, returning nothing and declaring no checked
 * exceptions.
 */
package com.hs.bf.security.authentication.service;

/**
 * SynchronizationService Interface
 *
 */
public interface SynchronizationService {
	public void bizflowRolesSynchronization();	
}
