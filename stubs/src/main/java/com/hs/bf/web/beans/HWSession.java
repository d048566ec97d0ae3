/*
 * Stand-in for the BizFlow server client's session: no BizFlow server is run here. It signs in
 * against the accounts in bizflow-server-accounts.properties (login ID = member ID, then the
 * HWUtil digest of the password), whatever server IP and port are given, and it stands in for a
 * licence server, so its licence call always refuses.
 */
package com.hs.bf.web.beans;

import com.hs.bf.hwsa.HWUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HWSession {

	public static final int ERROR_LOGIN_FAILED = 1001;
	public static final int ERROR_BAD_SESSION_INFO = 1002;
	public static final int ERROR_LICENSE_REFUSED = 1003;

	/** Signs the user in and returns the session-info XML; its USERID is the member ID. */
	public String logInWeb(String serverIP, int serverPort, String remoteAddress, String userId, String password,
			boolean forceLogin, HWString userInfoPath) throws HWException {
		String account = loadAccounts().getProperty(String.valueOf(userId));
		if (account == null || password == null || !account.endsWith("," + HWUtil.getEncryptString(password))) {
			throw new HWException(ERROR_LOGIN_FAILED, "Login failed: " + userId);
		}
		String memberId = account.substring(0, account.indexOf(','));
		return "<SESSIONINFO><USERID>" + memberId + "</USERID><LOGINID>" + userId + "</LOGINID>"
				+ "<IP>" + remoteAddress + "</IP></SESSIONINFO>";
	}

	/** Always refuses: the stand-in is no licence server. */
	public InputStream getLicenseInfoXMLEx(String serverIP, int serverPort) throws HWException {
		throw new HWException(ERROR_LICENSE_REFUSED, "Licence information refused by " + serverIP + ":" + serverPort);
	}

	private Properties loadAccounts() throws HWException {
		Properties accounts = new Properties();
		try (InputStream in = HWSession.class.getResourceAsStream("/bizflow-server-accounts.properties")) {
			accounts.load(in);
		} catch (IOException e) {
			throw new HWException(ERROR_LOGIN_FAILED, "No accounts: " + e.getMessage());
		}
		return accounts;
	}
}
