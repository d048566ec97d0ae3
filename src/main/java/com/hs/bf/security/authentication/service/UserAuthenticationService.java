/*
 * Service-level contract for credential checks and office listing; unlike the dao interface, both
 * methods declare the checked BizFlowSecurityException.
 */
package com.hs.bf.security.authentication.service;

import com.hs.bf.security.BizFlowSecurityException;
import com.hs.bf.security.authentication.data.AuthenticationResponse;

import java.util.List;

/**
 * UserAuthenticationService Interface
 *
 */
public interface UserAuthenticationService {

	AuthenticationResponse authenticateUser(String remoteAddress, String userId, String password, String memberId) throws BizFlowSecurityException;
	List<String> getOffices() throws BizFlowSecurityException;

}
