/*
 * Reads each role's permission mask on a repository resource through
 * ReportServerExample.permissions, given a Spring Web Flow request context. The resource comes
 * from the resource parameter, which is URL-decoded when decode is true, or from the ad hoc report
 * kept in the session. Masks are compared as numbers. Roles of other tenants, and resources the
 * repository does not know, must give no entries.
 */
package com.hs.bf.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaspersoft.ji.adhoc.AdhocReportUnit;

import example.ReportServerExample;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.webflow.test.MockExternalContext;
import org.springframework.webflow.test.MockRequestContext;

public class PermissionsTest {

	private static final String REPORT = "/organizations/organization_1/reports/sales_report";

	private static ApplicationContext context;

	@BeforeClass
	public static void load() throws Exception {
		context = TestContext.get();
	}

	private static Map permissions(MockRequestContext request) {
		return ReportServerExample.permissions(context, request);
	}

	/**
	 * A null resource leaves the parameter out, so that the session has to supply the URI.
	 */
	private static MockRequestContext request(String resource) {
		MockRequestContext request = new MockRequestContext();
		if (resource != null) {
			request.putRequestParameter("resource", resource);
		}
		return request;
	}

	@Test
	public void explicitAndInheritedMasks() throws Exception {
		Map roles = permissions(request(REPORT));
		// ROLE_USER has no explicit bits on the report. Its inherited read gives 2 << 9 = 1024,
		// plus 256, which makes 1280.
		assertEquals(30, roles.get("ROLE_DESIGNER"));
		// read (2) inherited from the reports folder, shifted past the explicit bits, plus the inherited flag
		assertEquals((2 << 9) + 256, roles.get("ROLE_USER"));
		// The transaction that getRoles() begins is ended.
		assertFalse(TransactionSynchronizationManager.isActualTransactionActive());
	}

	@Test
	public void rolesOfOtherTenantsAreLeftOut() throws Exception {
		Map roles = permissions(request(REPORT));
		// Only organization_2 still has ROLE_MARKETING_0000000019 after the scheduled sync.
		assertFalse(roles.containsKey("ROLE_MARKETING_0000000019"));
		// ROLE_ADMINISTRATOR inherits 1, and 1 << 9 = 512 plus the flag 256 gives 768.
		assertEquals((1 << 9) + 256, roles.get("ROLE_ADMINISTRATOR"));
		// A URI that is neither a resource nor a folder gives an empty map, not an error.
		assertTrue(permissions(request("/organizations/organization_1/nothing")).isEmpty());
	}

	@Test
	public void resourceComesDecodedOrFromTheAdhocReportInSession() throws Exception {
		// Each / is sent as %2F. With decode=true the path becomes the report's path again, so
		// ROLE_DESIGNER's mask matches the first test.
		MockRequestContext encoded = request("%2Forganizations%2Forganization_1%2Freports%2Fsales_report");
		encoded.putRequestParameter("decode", "true");
		assertEquals(30, permissions(encoded).get("ROLE_DESIGNER"));

		MockRequestContext adhoc = request(null);
		((MockExternalContext) adhoc.getExternalContext()).getSessionMap()
				.put("adhocReport", new AdhocReportUnit("/organizations/organization_1/adhoc/sales_view"));
		// The ad hoc view gives ROLE_USER only the inherited flag, 256, with no other bits set.
		assertEquals(256, permissions(adhoc).get("ROLE_USER"));
	}
}
