/*
 * Logs users in through the login filter, the authentication manager, the BizFlow provider and the
 * user-authentication DAO, and checks the roles each path grants. It covers login by ID and
 * password, by member ID alone and through a BizFlow server session, as well as refused accounts,
 * the licence settings and web-service details. Through the filter, the expected authorities are
 * office names in upper case, with every character other than a letter, digit or underscore turned
 * into an underscore. The DAO keeps the stored names. Settings changed on shared beans are
 * restored in finally blocks.
 */
package com.hs.bf.security;

import static com.hs.bf.security.TestContext.bizflowSql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.bf.hwsa.HWUtil;
import com.hs.bf.security.authentication.dao.BizFlowUserAuthentication;
import com.hs.bf.security.authentication.dao.BizFlowUserAuthenticationImpl;
import com.hs.bf.security.authentication.data.BizFlowData;
import com.hs.bf.security.providers.BizFlowAuthenticationProvider;
import com.hs.bf.security.providers.CustomUsernamePasswordAuthenticationToken;
import com.hs.bf.web.beans.HWException;
import com.jaspersoft.jasperserver.multipleTenancy.MTWebServicesAuthenticationDetails;

import example.ReportServerExample;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.mock.web.MockHttpServletRequest;

public class LoginTest {

	private static ApplicationContext context;

	@BeforeClass
	public static void load() throws Exception {
		context = TestContext.get();
	}

	/**
	 * A refused login returns something other than an Authentication, and its text goes into the
	 * failure message. The authorities become a set, so their order is not checked.
	 */
	private static Set<String> loginThroughFilter(String loginId, String password, String memberId) throws Exception {
		Object result = ReportServerExample.login(context, loginId, password, memberId);
		assertTrue("refused: " + result, result instanceof Authentication);
		return AuthorityUtils.authorityListToSet(((Authentication) result).getAuthorities());
	}

	/**
	 * Calls the DAO directly with an empty member ID, so the roles keep their stored names and
	 * their order, including a repeated ROLE_USER.
	 */
	private static List<String> roles(String loginId, String password) {
		return context.getBean(BizFlowUserAuthentication.class).authenticateUser("127.0.0.1", loginId, password, "")
				.getUserDetails().getRoles();
	}

	private static Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	@Test
	public void loginIdAndPasswordGiveLicenceOfficeAndDefaultRoles() throws Exception {
		// Research & Development_0000000012 has a space, an ampersand and a space, which give the
		// three underscores in RESEARCH___DEVELOPMENT_0000000012.
		assertEquals(set("ROLE_DESIGNER", "RESEARCH___DEVELOPMENT_0000000012", "SALES_0000000011", "ROLE_USER"),
				loginThroughFilter("designer", "designer1", null));
		// A token made without a member ID logs in by login ID and password too.
		CustomUsernamePasswordAuthenticationToken token = new CustomUsernamePasswordAuthenticationToken("designer", "designer1");
		// WebAuthenticationDetails is what the form filter's default details source attaches, so
		// the manager sees the same kind of token a real request would produce.
		token.setDetails(new WebAuthenticationDetails(new MockHttpServletRequest()));
		assertTrue(context.getBean(AuthenticationManager.class).authenticate(token).isAuthenticated());
	}

	@Test
	public void memberIdLogsInWithoutPassword() throws Exception {
		// Member ID 0000000102 with an empty password logs reporter in with ROLE_USER and its
		// office only.
		assertEquals(set("ROLE_USER", "SUPPORT__EAST_0000000013"), loginThroughFilter("reporter", "", "0000000102"));
	}

	@Test
	public void bizFlowServerLoginTakesTheMemberIdFromTheSessionInfo() throws Exception {
		BizFlowData data = context.getBean(BizFlowData.class);
		// An IP and port switch login to an HWSession. That session checks
		// bizflow-server-accounts.properties whatever the address, and its session XML carries the
		// member ID as USERID.
		data.setBizFlowServerIP("127.0.0.1");
		data.setBizFlowServerPort(7201);
		try {
			assertEquals(set("ROLE_DESIGNER", "RESEARCH___DEVELOPMENT_0000000012", "SALES_0000000011", "ROLE_USER"),
					loginThroughFilter("designer", "designer1", null));
			// A wrong password makes logInWeb throw, and the manager ends up with no provider
			// deciding rather than a bad-credentials error.
			assertTrue(String.valueOf(ReportServerExample.login(context, "designer", "wrong", null))
					.contains("No AuthenticationProvider found"));
		} finally {
			// An empty IP and port 0 send login back to the database path that the other tests
			// use.
			data.setBizFlowServerIP("");
			data.setBizFlowServerPort(0);
		}
	}

	@Test
	public void licenceInfoIsRefusedByTheLicenceServer() {
		try {
			// getLicenseInfoXMLEx always throws an HWException. The DAO is expected to pass that
			// on as the cause of a SecurityException.
			context.getBean(BizFlowUserAuthentication.class).getLicenseInfo();
			fail("the licence stand-in always refuses");
		} catch (SecurityException e) {
			assertTrue(e.getCause() instanceof HWException);
		}
	}

	@Test
	public void refusedMembersGiveNoProfileAndTheProviderNoDecision() throws Exception {
		BizFlowAuthenticationProvider provider = context.getBean(BizFlowAuthenticationProvider.class);
		// The group gets a valid digest of group1, so only its type G can refuse it. HWUtil gives
		// the same SHA-256 hex form as the stored passwords.
		bizflowSql("insert into member (memberid, name, loginid, passwd, type, state, inherittype) values "
				+ "('GROUP00001', 'Sales Group', 'salesgroup', '" + HWUtil.getEncryptString("group1") + "', 'G', 'N', 'P')");
		try {
			// These pairs hold a wrong password, the group inserted above, and the suspended and
			// nolicense accounts, which succeed nowhere in this class with these settings.
			String[][] refused = {{"designer", "wrong"}, {"salesgroup", "group1"}, {"suspended", "suspended1"}, {"nolicense", "nolicense1"}};
			for (String[] login : refused) {
				assertNull(context.getBean(BizFlowUserAuthentication.class).authenticateUser("127.0.0.1", login[0], login[1], ""));
				CustomUsernamePasswordAuthenticationToken token = new CustomUsernamePasswordAuthenticationToken(login[0], login[1], "");
				token.setDetails(new WebAuthenticationDetails(new MockHttpServletRequest()));
				// A null result lets Spring's provider manager move on to other providers instead
				// of failing on this one.
				assertNull(login[0], provider.authenticate(token));
			}
		} finally {
			// The group row is deleted even after a failure, because the database is shared by
			// every test class.
			bizflowSql("delete from member where memberid = 'GROUP00001'");
		}
	}

	@Test
	public void licenceRules() {
		BizFlowUserAuthenticationImpl authentication = context.getBean(BizFlowUserAuthenticationImpl.class);
		assertEquals(Arrays.asList("ROLE_ADMINISTRATOR", "ROLE_SUPERUSER", "Head Office_HO00000001", "ROLE_USER"),
				roles("administrator", "admin1"));
		// With this flag on, nolicense logs in, and ROLE_USER takes the first place, where the
		// other accounts get a role such as ROLE_DESIGNER or ROLE_ADMINISTRATOR.
		authentication.setAllowNonReportLicensedUserLogin(true);
		try {
			assertEquals(Arrays.asList("ROLE_USER", "Sales_0000000011", "ROLE_USER"), roles("nolicense", "nolicense1"));
		} finally {
			authentication.setAllowNonReportLicensedUserLogin(false);
		}
		// Without BizFlow's authority groups the licences licsgrp003 and licsgrp004 grant the roles.
		authentication.setUseBizFlowAuthority(false);
		try {
			// Only designer's first role is checked. reporter gets ROLE_USER in that first place.
			assertEquals("ROLE_DESIGNER", roles("designer", "designer1").get(0));
			assertEquals(Arrays.asList("ROLE_USER", "Support, East_0000000013", "ROLE_USER"), roles("reporter", "reporter1"));
		} finally {
			authentication.setUseBizFlowAuthority(true);
		}
	}

	@Test
	public void webServiceDetailsLogIn() {
		// The details carry no HTTP request, yet the provider must still authenticate the token.
		CustomUsernamePasswordAuthenticationToken token = new CustomUsernamePasswordAuthenticationToken("designer", "designer1", "");
		token.setDetails(new MTWebServicesAuthenticationDetails());
		assertTrue(context.getBean(AuthenticationManager.class).authenticate(token).isAuthenticated());
	}
}
