/*
 * Mirrors the office list from BizFlowData as roles in the user authority service for one tenant.
 * The public syncRoles opens a new transaction and, when needed, loads the tenant's roles into a
 * map keyed by upper-cased name. The private syncRoles then adds missing roles, renames a role
 * whose name ends in the same 10-character office ID, and marks existing roles external. When
 * removeNonexistingRole is set, it also deletes external roles left unmatched in the map. Errors
 * are caught and returned as text, with an empty string for success or nothing to do, and the
 * method is synchronized so overlapping calls run one at a time.
 */
package com.hs.bf.security.authentication.dao;

import com.hs.bf.security.authentication.data.BizFlowData;
import com.hs.bf.security.authentication.util.BizFlowRoleUtil;
import com.jaspersoft.jasperserver.api.metadata.user.domain.Role;
import com.jaspersoft.jasperserver.api.metadata.user.domain.User;
import com.jaspersoft.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.jaspersoft.jasperserver.multipleTenancy.MultiTenancyConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * BizFlowRolesSynchronizationImpl Class
 *
 */
public class BizFlowRolesSynchronizationImpl implements BizFlowRolesSynchronization {
	
	protected final Log logger = LogFactory.getLog(getClass());

	private BizFlowData bizflowData = null;
	private MTUserAuthorityService userAuthorityService = null;
	private boolean removeNonexistingRole = false;	// If true, some functional roles added into JRS are deleted
	private AbstractPlatformTransactionManager transactionManager;
	private MultiTenancyConfiguration multiTenancyConfiguration;
	/**
	 * Null selects roles that have no tenant; otherwise roles are matched by this ID
	 * case-insensitively and addressed as name plus separator plus ID.
	 */
	private String tenantId = null;
	/**
	 * When true and removal is off, each role is fetched with getRole instead of loading the whole
	 * role list.
	 */
	private boolean checkIfEachRoleExist = false;

	/**
	 * Synchronizes roles due to the change of offices in BF into JRS.
     */
	public synchronized String syncRoles() {

		// Stays empty when bizflowData, userAuthorityService or the office list is null, so ""
		// means either success or a skipped pass.
		String result = "";
		if (logger.isDebugEnabled()) logger.debug("syncRoles() start");
		try {
			List<String> bfRoles = null;
			
			if (bizflowData != null) {
				bfRoles = bizflowData.getOffices();
			}
			
			if (null != bfRoles && userAuthorityService != null) { 
				
				TransactionStatus transaction = null;
				try {
					// REQUIRES_NEW gives the pass its own transaction, separate from any
					// transaction the caller may hold.
					transaction = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
				
					Map<String, Role> roleMap = null;
					// The map is needed whenever removal is on, because the roles still left in it
					// after matching are the ones deleted.
					if (!this.checkIfEachRoleExist || this.removeNonexistingRole) {
						roleMap = getRoleMap();
					}
					syncRoles(bfRoles, roleMap);	
					transactionManager.commit(transaction);
				}
				finally {
					// Reached uncommitted only when something threw; the rollback's own errors are
					// swallowed so the original exception reaches the outer catch.
					if (transaction != null && !transaction.isCompleted()) {
						try {
							transactionManager.rollback(transaction);
						} catch (Exception ex) {
							// Do nothing
						}
					}
				}
			}
		} catch(Exception e) {
			// Failures are not rethrown; the caller only sees this message.
			result = "Exception on syncRoles(): " + e.toString();
			if (logger.isErrorEnabled()) logger.error("Exception on syncRoles(): ", e);
		}
		if (logger.isDebugEnabled()) logger.debug("syncRoles() end");
		return result;
	}
	
	private Map<String, Role> getRoleMap() {
		// Fetches roles for all tenants; getRoleMap keeps only those of this.tenantId.
		List jRoles = userAuthorityService.getRoles(null, null);
		return getRoleMap(jRoles);	
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Role> getRoleMap(List jRoles) {
		
		Map<String, Role> map = new HashMap<String, Role>();
		if (null != jRoles) {
			// Walks backwards, so if two roles share an upper-cased name the earlier list entry is
			// put last and wins, e.g. [role_a, ROLE_A] keeps role_a.
			for (int i = jRoles.size() - 1; i >= 0; i--) {
				Role role = (Role) jRoles.get(i);
				String tenantId = role.getTenantId();
				// A role with a tenant is excluded when this.tenantId is null, and a role without
				// one is excluded when it is set.
				if ((null == this.tenantId && null == tenantId) ||
					(null != this.tenantId && this.tenantId.equalsIgnoreCase(tenantId))) {
					map.put(role.getRoleName().toUpperCase(), role);
				}
			}
		}
		
		return map;
	}
	
	@SuppressWarnings("unchecked")
	private void syncRoles(List<String> bfRoles, Map<String, Role> roleMap) {
	
		// Holds roles already matched this pass, so an office repeated in bfRoles still finds its
		// role after the first match removed it from roleMap.
		Map<String, Role> checkedRoleMap = new HashMap<String, Role>();
		
		Role role;

		if (logger.isDebugEnabled()) logger.debug("syncRoles() Checking new or existing roles.");
		for (int i=0; i < bfRoles.size(); i++) {
			// Map keys are upper-cased, so lookups only hit if getJRoleName returns upper-case
			// names.
			String roleName = BizFlowRoleUtil.getJRoleName(bfRoles.get(i));
			if (null != roleMap) {
				role = roleMap.get(roleName);
				if (removeNonexistingRole) {
					if (null != role) {
						roleMap.remove(roleName);
						checkedRoleMap.put(roleName, role);
					}
					else {
						role = checkedRoleMap.get(roleName);
					}
				}
			}
			else {
				// Per-role lookup path, used when checkIfEachRoleExist is on and removal is off.
				role = userAuthorityService.getRole(null, roleName, this.tenantId);	
			}
			
			if (null == role) {
				Boolean bExistingID = false;
				String existingRoleName = "";
				
				if (roleMap != null) {
					
					// the last 10 characters of the role name hold the office ID
					String ouID = roleName.substring(roleName.length() - 10);
					
					// Looks for a leftover role with the same office ID, e.g. new
					// "ROLE_SALES_0000000123" gives ouID "0000000123" and matches old
					// "ROLE_MKT_0000000123"; the first hit in HashMap order is taken. A roleName
					// shorter than 10 characters makes substring throw, which rolls back the whole
					// pass.
					Iterator entryIterator = roleMap.entrySet().iterator();
					while (entryIterator.hasNext()) {
						Map.Entry<String, Role> entry = (Map.Entry<String, Role>) entryIterator.next();
						String rName = entry.getValue().getRoleName();
						// Names of 16 characters or fewer are never treated as rename candidates.
						if (rName.length() > 16) {
							if (rName.endsWith("_" + ouID)) {
								bExistingID = true;
								existingRoleName = rName;
								break;
							}
						}
					}
				}
				
				// Built in both branches: it either replaces the old role's contents or is
				// inserted as new.
				role = userAuthorityService.newRole(null);
				role.setRoleName(roleName);
				role.setExternallyDefined(true);
				role.setTenantId(this.tenantId);
				
				
				if (bExistingID) {
					
					// The old role is addressed by its name, tenant-qualified when a tenant is set,
					// overwritten with the new name and taken out of roleMap, so the removal pass
					// leaves it alone.
					String qualifiedName = existingRoleName + (null != this.tenantId ? multiTenancyConfiguration.getQualifiedNameSeparator() + this.tenantId : "");
					userAuthorityService.updateRole(null, qualifiedName, role);
					roleMap.remove(existingRoleName.toUpperCase());
					if (logger.isDebugEnabled()) logger.debug("syncRoles() " + existingRoleName + " renamed to " + roleName);
				}
				else {
					userAuthorityService.putRole(null, role);
					if (logger.isDebugEnabled()) logger.debug("syncRoles() " + roleName + " added");
				} 
			} else {
				if (logger.isDebugEnabled()) logger.debug("syncRoles() " + roleName + " already exists");
			
	            // Set external as true
	            if(!role.isExternallyDefined()) {
	            	role.setExternallyDefined(true);
	            	userAuthorityService.putRole(null, role);
	        		if (logger.isDebugEnabled()) logger.debug("syncRoles() " + roleName + " set to external");
	            }
			}
		}

		// Remove roles 
		if (removeNonexistingRole) {
			if (logger.isDebugEnabled()) logger.debug("syncRoles() Checking none existing roles.");
			Iterator it = roleMap.values().iterator();
			while(it.hasNext()){
				role = (Role) it.next();
				String roleName = role.getRoleName();
				
				// only external roles; don't remove role user and role designer
				if (	role.isExternallyDefined()
					&&	!"ROLE_USER".equalsIgnoreCase(roleName)
					&& 	!"ROLE_DESIGNER".equalsIgnoreCase(roleName)
					 ) {
						removeRole(role);
		        		if (logger.isInfoEnabled()) logger.info("syncRoles() " + role.getRoleName() +" removed");
				}
			}
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private boolean isExist(List<String> roles, Role role) {

		boolean exist = false;
		String name = role.getRoleName();
		if (name.startsWith("ROLE_")) {
			name = name.substring(5);
			for (int i=0; i < roles.size(); i++) {
				if (name.equals(roles.get(i))) {
					exist = true;
					break;
				}
			}
		}
		
		return exist;
	}
	
	@SuppressWarnings("unchecked")
	private void removeRole(Role role)
	{
		// remove all users in the role from JRS
		String roleName = role.getRoleName();
		if (null != this.tenantId) { 
			roleName += multiTenancyConfiguration.getQualifiedNameSeparator()+this.tenantId;
		}
		List users = userAuthorityService.getUsersInRole(null, roleName);
		for (int i = 0; i < users.size(); i++) {
			userAuthorityService.removeRole(null, (User)users.get(i), role);
		}
		
        userAuthorityService.deleteRole(null, roleName);	
	}

	/**
	 * @param bizflowData the bizflowData to set
	 */
	public void setBizFlowData(BizFlowData bizflowData) {
		this.bizflowData = bizflowData;
	}
	
	/**
	 * @param userAuthorityService the userAuthorityService to set
	 */
	public void setUserAuthorityService(
			MTUserAuthorityService userAuthorityService) {
		this.userAuthorityService = userAuthorityService;
	}
	
	/**
	 * @param removeNonexistingRole the removeNonexistingRole to set
	 */
	public void setRemoveNonexistingRole(boolean removeNonexistingRole) {
		// When true, the public syncRoles always loads the role map, whatever checkIfEachRoleExist
		// says.
		this.removeNonexistingRole = removeNonexistingRole;
	}

	/**
	 * @return the tenantId
	 */
	public String getTenantId() {
		return tenantId;
	}

	/**
	 * @param tenantId the tenantId to set
	 */
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * @return the transactionManager
	 */
	public AbstractPlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	/**
	 * @param transactionManager the transactionManager to set
	 */
	public void setTransactionManager(
			AbstractPlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	/**
	 * @return the checkIfEachRoleExist
	 */
	public boolean isCheckIfEachRoleExist() {
		return checkIfEachRoleExist;
	}

	/**
	 * @param checkIfEachRoleExist the checkIfEachRoleExist to set
	 */
	public void setCheckIfEachRoleExist(boolean checkIfEachRoleExist) {
		this.checkIfEachRoleExist = checkIfEachRoleExist;
	}


	/**
	 * @param multiTenancyConfiguration the multiTenancyConfiguration to set
	 */
	public void setMultiTenancyConfiguration(
			MultiTenancyConfiguration multiTenancyConfiguration) {
		// Needed only when tenantId is set, to supply the separator for qualified role names.
		this.multiTenancyConfiguration = multiTenancyConfiguration;
	}
}
