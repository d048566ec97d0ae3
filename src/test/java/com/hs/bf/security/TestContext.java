package com.hs.bf.security;

import com.hs.bf.security.authentication.data.BizFlowData;
import com.jaspersoft.jasperserver.multipleTenancy.MTUserAuthorityService;

import example.ReportServerExample;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The plug-in beside the stand-in report server, loaded once per JVM as the example loads them:
 * BizFlowData's pool and the sync's "scheduled" flag are static.
 */
final class TestContext {

	static final String TENANT = "organization_1";
	/** BizFlow's database password; the plain keychain setting is wrong, the encrypted one is right. */
	static final String DB_PASSWORD = "bizflow";

	private static ApplicationContext context;

	/** Returns once the sync that wiring scheduled has run, so that no test races the timer. */
	static synchronized ApplicationContext get() throws InterruptedException {
		if (context == null) {
			System.setProperty("bizflow.db.keychain", "wrong");
			System.setProperty("bizflow.db.keychainEncrypted",
					Base64.getEncoder().encodeToString(DB_PASSWORD.getBytes(StandardCharsets.UTF_8)));
			context = new ClassPathXmlApplicationContext(ReportServerExample.BEAN_DEFINITIONS);
			MTUserAuthorityService users = context.getBean(MTUserAuthorityService.class);
			for (int i = 0; i < 100 && users.getRole(null, "ROLE_SALES_0000000011", TENANT) == null; i++) {
				Thread.sleep(200);
			}
		}
		return context;
	}

	static void bizflowSql(String... statements) throws Exception {
		try (Connection con = get().getBean(BizFlowData.class).getConnection(); Statement stmt = con.createStatement()) {
			for (String sql : statements) {
				stmt.execute(sql);
			}
		}
	}
}
