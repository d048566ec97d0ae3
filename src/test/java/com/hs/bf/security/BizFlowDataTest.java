/*
 * Checks how BizFlowData reads offices and roles from BizFlow's database through the Spring
 * context shared by every test class. Offices come back as the office name and member ID joined by
 * an underscore, with or without their path. Other tests switch the bean to configured role
 * queries or to a data source looked up through JNDI, and check which keychain the pool connected
 * with. Every setting a test changes on the shared bean is put back in a finally block, so later
 * tests see the defaults.
 */
package com.hs.bf.security;

import static com.hs.bf.security.TestContext.DB_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.bf.security.authentication.dao.BizFlowUserAuthentication;
import com.hs.bf.security.authentication.data.BizFlowData;
import com.hs.bf.security.authentication.service.UserAuthenticationService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

public class BizFlowDataTest {

	private static ApplicationContext context;
	private static BizFlowData data;

	@BeforeClass
	public static void load() throws Exception {
		// TestContext.get() builds the context on its first call only, so this bean and its
		// settings are the same ones the other test classes use.
		context = TestContext.get();
		data = context.getBean(BizFlowData.class);
	}

	@Test
	public void officesInPathOrder() throws Exception {
		// The order follows the paths checked in the next test, so /Head Office/Sales/Sales Korea
		// comes right after its parent /Head Office/Sales.
		assertEquals(Arrays.asList("Head Office_HO00000001", "Research & Development_0000000012", "Sales_0000000011",
				"Sales Korea_0000000014", "Support, East_0000000013"), context.getBean(UserAuthenticationService.class).getOffices());
	}

	@Test
	public void officesWithPath() throws Exception {
		// Each entry is followed by a colon and its path from the root office; the comma in
		// "Support, East" stays inside the entry.
		assertEquals(Arrays.asList("Head Office_HO00000001:/Head Office",
				"Research & Development_0000000012:/Head Office/Research & Development", "Sales_0000000011:/Head Office/Sales",
				"Sales Korea_0000000014:/Head Office/Sales/Sales Korea", "Support, East_0000000013:/Head Office/Support, East"),
				context.getBean(BizFlowUserAuthentication.class).getOfficesWithPath());
	}

	@Test
	public void configuredQueriesBindTheirParametersAndTokens() throws Exception {
		data.setBizFlowDBAllRolesQuery("select name, memberid from member where deptid = ? and length(memberid) = ? order by name");
		// {BFHEADOFFICEID} is a token the bean fills in before binding, while 10 binds as it is
		// and keeps only ten-character member IDs.
		data.setBizFlowDBAllRolesParams(Arrays.<Object>asList("{BFHEADOFFICEID}", 10));
		data.setBizFlowDBUserRolesQuery("select m.name, m.memberid from member m, vusrgrpprtcp p"
				+ " where p.usrgrpid = m.memberid and p.prtcp = ? and m.type = ? order by m.name");
		// {BFMEMBERID} stands for the member who logs in, so designer gains the two offices it
		// takes part in, between ROLE_DESIGNER and ROLE_USER.
		data.setBizFlowDBUserRolesParams(Arrays.<Object>asList("{BFMEMBERID}", "D"));
		try {
			assertEquals(Arrays.asList("Administrator_9999999999", "Research & Development_0000000012", "Sales_0000000011",
					"Support, East_0000000013"), data.getOffices());
			assertEquals(Arrays.asList("ROLE_DESIGNER", "Research & Development_0000000012", "Sales_0000000011", "ROLE_USER"),
					context.getBean(BizFlowUserAuthentication.class).authenticateUser("127.0.0.1", "designer", "designer1", "")
							.getUserDetails().getRoles());
		} finally {
			data.setBizFlowDBAllRolesQuery("");
			data.setBizFlowDBAllRolesParams(null);
			data.setBizFlowDBUserRolesQuery("");
			data.setBizFlowDBUserRolesParams(null);
		}
	}

	@Test
	public void encryptedKeychainWinsOverThePlainOne() throws Exception {
		// The pool reached BizFlow's database, whose password is the decrypted keychain.
		data.getOffices();
		// DB_PASSWORD is what TestContext Base64-encoded into bizflow.db.keychainEncrypted, so
		// this connection succeeding shows that the decoded setting is the database password.
		DriverManager.getConnection(data.getBizFlowJDBCURL(), data.getBizFlowDBUser(), DB_PASSWORD).close();
		try {
			// TestContext sets bizflow.db.keychain to wrong, so the plain keychain setting must be
			// refused with a message about the password.
			DriverManager.getConnection(data.getBizFlowJDBCURL(), data.getBizFlowDBUser(), data.getBizFlowDBKeychain()).close();
			fail("the plain keychain setting is wrong");
		} catch (SQLException expected) {
			assertTrue(expected.getMessage().contains("password"));
		}
	}

	@Test
	public void jndiModeLooksTheDataSourceUp() throws Exception {
		JdbcDataSource jndiDataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps this in-memory database alive between connections, and INIT
		// loads the same script, so the renamed office is the only sign of which source answered.
		jndiDataSource.setURL("jdbc:h2:mem:bizflow_jndi;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:bizflow-db.sql'");
		try (Connection con = jndiDataSource.getConnection()) {
			con.createStatement().execute("update member set name = 'Sales by JNDI' where memberid = '0000000011'");
		}
		SimpleNamingContextBuilder naming = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		naming.bind("java:comp/env/jdbc/bizflow", jndiDataSource);
		// With a context and a data-source name set, getOffices() must read from the bound source,
		// which only it has the renamed office.
		data.setBizFlowJNDIContext("java:comp/env");
		data.setBizFlowJNDIDataSource("jdbc/bizflow");
		try {
			assertTrue(data.getOffices().contains("Sales by JNDI_0000000011"));
		} finally {
			data.setBizFlowJNDIContext("");
			data.setBizFlowJNDIDataSource("");
			naming.deactivate();
		}
	}
}
