package com.hs.bf.security.authentication.service;

import com.hs.bf.security.authentication.dao.BizFlowRolesSynchronization;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SynchronizationServiceImpl Class
 *
 */
public class SynchronizationServiceImpl implements SynchronizationService {
	
	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Static, so one timer per class loader, however many instances call the method.
	 */
	private static boolean taskScheduled = false;
	private BizFlowRolesSynchronization bizFlowRolesSynchronization = null;
	/**
	 * -1 means unset. Scheduling needs both values, given in milliseconds.
	 */
	private int delay = -1;
	private int period = -1;

	/**
	 * Schedules Synchronize roles due to the change of offices in BF into JRS.
     */
	public void bizflowRolesSynchronization() {
		if (taskScheduled == false) {
			if (bizFlowRolesSynchronization != null && delay != -1 && period != -1) {
				taskScheduled = true;
				// A daemon timer does not keep the JVM alive. At a fixed rate, delayed runs are
				// caught up.
				Timer timer = new Timer(true);
				timer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
					    bizFlowRolesSynchronization.syncRoles();
					}
				}, delay, period);
			}
		}
	}

	/**
	 * @param bizFlowRolesSynchronization the bizFlowRolesSynchronization to set
	 */
	public void setBizFlowRolesSynchronization(
			BizFlowRolesSynchronization bizFlowRolesSynchronization) {
		this.bizFlowRolesSynchronization = bizFlowRolesSynchronization;
	}

	/**
	 * @param delay the delay to set
	 */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * @param period the period to set
	 */
	public void setPeriod(int period) {
		this.period = period;
	}

	
}
