/*
 * Starts role synchronization as a side effect of injection: the setter stores the service and
 * calls bizflowRolesSynchronization at once, so a null argument throws there.
 */
package com.hs.bf.security.authentication.service;

/**
 * SynchronizationServiceStarter Class
 *
 */
public class SynchronizationServiceStarter {

	private SynchronizationService synchronizationService;

	/**
	 * @param synchronizationService the synchronizationService to set
	 */
	public void setSynchronizationService(SynchronizationService synchronizationService) {
		this.synchronizationService = synchronizationService;
		this.synchronizationService.bizflowRolesSynchronization();
	}

}
