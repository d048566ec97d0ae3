package com.hs.bf.security.authentication.service;

import com.hs.bf.security.BizFlowSecurityException;
import com.hs.bf.security.authentication.dao.BizFlowUserAuthentication;
import com.hs.bf.security.authentication.data.AuthenticationResponse;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UserAuthenticationServiceImpl Class
 *
 */
public class UserAuthenticationServiceImpl implements
		UserAuthenticationService {

	protected final Log logger = LogFactory.getLog(getClass());
	private BizFlowUserAuthentication bizFlowUserAuthentication;

	public UserAuthenticationServiceImpl() {
		if (logger.isDebugEnabled()) logger.debug("UserAuthenticationServiceImpl is created");
	}
	
	/**
	 * Authenticate the specified user ID and password.
	 * <p>
	 * @param remoteAddress	remote address
	 * @param userId	user ID
	 * @param password	user password
	 * @param memberId	member ID
	 * @return {@link AuthenticationResponse}
	 * @throws BizFlowSecurityException
	 */
	@Override
	public AuthenticationResponse authenticateUser(String remoteAddress, String userId, String password, String memberId) throws BizFlowSecurityException {
		// Pure delegation. The DAO's java.lang.SecurityException is unchecked and reaches callers
		// unwrapped. bizFlowUserAuthentication must be injected first, or this throws
		// NullPointerException.
		return bizFlowUserAuthentication.authenticateUser(remoteAddress, userId, password, memberId);
	}
	
	@Override
	public List<String> getOffices() throws BizFlowSecurityException {
		return bizFlowUserAuthentication.getOffices();
	}

	/**
	 * @param bizFlowUserAuthentication the bizFlowUserAuthentication to set
	 */
	public void setBizFlowUserAuthentication(
			BizFlowUserAuthentication bizFlowUserAuthentication) {
		this.bizFlowUserAuthentication = bizFlowUserAuthentication;
	}
}
