/*
 * Contract for a backend that checks credentials and supplies offices, with or without paths, a
 * license stream, tenant ID and role map; SecurityException here resolves to the unchecked
 * java.lang class.
 */
package com.hs.bf.security.authentication.dao;

import com.hs.bf.security.authentication.data.AuthenticationResponse;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * BizFlowUserAuthentication Interface
 *
 */
public interface BizFlowUserAuthentication {
	AuthenticationResponse authenticateUser(String remoteAddress, String userId, String password, String memberId) throws SecurityException;
	List<String> getOffices() throws SecurityException;
	List<String> getOfficesWithPath() throws SecurityException;
	InputStream getLicenseInfo() throws SecurityException;
	String getTenantId();
	@SuppressWarnings("rawtypes")
	Map getRoles();
}
