/*
 * Checks the sync that turns BizFlow offices into externally defined report-server roles of tenant
 * organization_1. Each role is named ROLE_ plus the office name in upper case and the office ID.
 * The scheduled run has finished by the time TestContext.get() returns, so the first tests read
 * its results. The others call syncRoles() directly, which returns an empty string on success and
 * text starting with "Exception on syncRoles(): " on failure. Every flag, tenant or BizFlow row a
 * test changes is restored in a finally block.
 */
package com.hs.bf.security;

import static com.hs.bf.security.TestContext.TENANT;
import static com.hs.bf.security.TestContext.bizflowSql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hs.bf.security.authentication.dao.BizFlowRolesSynchronizationImpl;
import com.jaspersoft.jasperserver.api.metadata.user.domain.Role;
import com.jaspersoft.jasperserver.api.metadata.user.domain.User;
import com.jaspersoft.jasperserver.multipleTenancy.MTUserAuthorityService;

import example.ReportServerExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class RoleSynchronizationTest {

	private static ApplicationContext context;
	private static MTUserAuthorityService users;
	private static BizFlowRolesSynchronizationImpl sync;

	@BeforeClass
	public static void load() throws Exception {
		context = TestContext.get();
		users = context.getBean(MTUserAuthorityService.class);
		sync = context.getBean(BizFlowRolesSynchronizationImpl.class);
	}

	private static Role role(String name) {
		return users.getRole(null, name, TENANT);
	}

	/**
	 * The qualified name is the role name, a bar, then the tenant.
	 */
	private static List<String> usersInRole(String qualifiedName) {
		List<String> names = new ArrayList<String>();
		for (Object user : users.getUsersInRole(null, qualifiedName)) {
			names.add(((User) user).getUsername());
		}
		return names;
	}

	@Test
	public void scheduledSyncAddsTheOfficesRoles() {
		// TestContext.get() waited for the timer that wiring the starter scheduled.
		for (String name : Arrays.asList("ROLE_HEAD_OFFICE_HO00000001", "ROLE_SALES_0000000011", "ROLE_SALES_KOREA_0000000014", "ROLE_SUPPORT__EAST_0000000013")) {
			// Every office role must exist in the tenant and be marked externally defined.
			assertTrue(name, role(name).isExternallyDefined());
		}
	}

	@Test
	public void pageReturnsTheSyncView() throws Exception {
		assertEquals("modules/syncRoles", ReportServerExample.page(context).getViewName());
	}

	@Test
	public void renamedOfficeKeepsItsRoleAndItsUsers() {
		// ROLE_R_D_0000000012 was office 0000000012 under its old name, held by rsmith.
		assertNull(role("ROLE_R_D_0000000012"));
		// The name changed with the office name, yet rsmith still holds the role, because the
		// office ID at the end of the name ties old to new.
		assertEquals(Arrays.asList("rsmith"), usersInRole("ROLE_RESEARCH___DEVELOPMENT_0000000012|" + TENANT));
		// Without a tenant the old name is not qualified.
		Role old = users.newRole(null);
		// An external role without a tenant, carrying the old name of office 0000000013, for the
		// tenant-less sync below to rename.
		old.setRoleName("ROLE_EAST_0000000013");
		old.setExternallyDefined(true);
		users.putRole(null, old);
		// With a null tenant, roles are looked up and created without a tenant, so
		// ROLE_EAST_0000000013 becomes ROLE_SUPPORT__EAST_0000000013.
		sync.setTenantId(null);
		try {
			assertEquals("", sync.syncRoles());
			assertNotNull(users.getRole(null, "ROLE_SUPPORT__EAST_0000000013", null));
			assertNull(users.getRole(null, "ROLE_EAST_0000000013", null));
		} finally {
			sync.setTenantId(TENANT);
			// Deletes every tenant-less external role that the sync made, so later tests find only
			// tenant roles.
			for (Object role : users.getRoles(null, null)) {
				if (((Role) role).getTenantId() == null && ((Role) role).isExternallyDefined()) {
					users.deleteRole(null, ((Role) role).getRoleName());
				}
			}
		}
	}

	@Test
	public void removalTakesOnlyExternalRolesOfGoneOfficesOfTheTenant() {
		// The scheduled sync removed ROLE_MARKETING_0000000019 and detached jdoe.
		assertNull(role("ROLE_MARKETING_0000000019"));
		// kim still holds organization_2's role, because removal stays within the sync's own
		// tenant.
		assertEquals(Arrays.asList("kim"), usersInRole("ROLE_MARKETING_0000000019|organization_2"));
		Role designer = role("ROLE_DESIGNER");
		// ROLE_DESIGNER matches no office, and marking it external checks that the sync still
		// keeps it, together with ROLE_USER.
		designer.setExternallyDefined(true);
		users.putRole(null, designer);
		try {
			assertEquals("", sync.syncRoles());
			assertNotNull(role("ROLE_DESIGNER"));
			assertNotNull(role("ROLE_USER"));
		} finally {
			designer.setExternallyDefined(false);
			users.putRole(null, designer);
		}
	}

	@Test
	public void checkIfEachRoleExistLooksRolesUpOneAtATime() throws Exception {
		// Roles are looked up one by one and roles of gone offices are kept. Office 0000000014's
		// new name therefore gets a new role, and the old one stays.
		sync.setCheckIfEachRoleExist(true);
		sync.setRemoveNonexistingRole(false);
		bizflowSql("update member set name = 'Sales Europe' where memberid = '0000000014'");
		try {
			assertEquals("", sync.syncRoles());
			// With no role map to search for the office ID, the new name gets a role of its own.
			assertNotNull(role("ROLE_SALES_EUROPE_0000000014"));
			assertNotNull(role("ROLE_SALES_KOREA_0000000014"));
		} finally {
			sync.setCheckIfEachRoleExist(false);
			sync.setRemoveNonexistingRole(true);
			// The name is restored with removal on, so this sync deletes the Europe role, which is
			// checked after the finally block.
			bizflowSql("update member set name = 'Sales Korea' where memberid = '0000000014'");
			assertEquals("", sync.syncRoles());
		}
		assertNull(role("ROLE_SALES_EUROPE_0000000014"));
	}

	@Test
	public void failureComesBackAsTextAndRollsBack() throws Exception {
		// Audit sorts before the office whose role name is too long for the report server.
		char[] longName = new char[90];
		// ROLE_ (5 characters) + 90 X + _0000000022 (11 characters) gives a 106-character role
		// name.
		Arrays.fill(longName, 'X');
		// Each office gets a row for itself and one for HO00000001. The paths /Head Office/A and
		// /Head Office/Z put Audit first.
		bizflowSql("insert into member (memberid, name, type) values ('0000000021', 'Audit', 'D'), ('0000000022', '" + new String(longName) + "', 'D')",
				"insert into parentmember values ('0000000021', '0000000021', '/Head Office/A', 'T'), ('0000000021', 'HO00000001', '/Head Office/A', 'T'),"
				+ " ('0000000022', '0000000022', '/Head Office/Z', 'T'), ('0000000022', 'HO00000001', '/Head Office/Z', 'T')");
		try {
			// Audit's role was handled before the failing one, yet it is absent, so the whole run
			// was rolled back.
			assertTrue(sync.syncRoles().startsWith("Exception on syncRoles(): "));
			assertNull(role("ROLE_AUDIT_0000000021"));
		} finally {
			bizflowSql("delete from parentmember where memberid in ('0000000021', '0000000022')",
					"delete from member where memberid in ('0000000021', '0000000022')");
		}
	}
}
