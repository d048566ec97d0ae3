package com.hs.bf.security.authentication.data;

import java.io.Serializable;

/**
 * AuthenticationResponse Class
 *
 */
public class AuthenticationResponse implements Serializable{

	private static final long serialVersionUID = 1612657863838023154L;

	/**
	 * The -1 default is always overwritten, since the only constructor sets it.
	 */
	int authStatus = -1;
	/**
	 * Serialized with the status, so a non-null UserProfileDTO must itself be serializable.
	 */
	UserProfileDTO userDetails;
	
	
	public AuthenticationResponse(int authStatus, UserProfileDTO userDetails) 
	{
		this.authStatus = authStatus;
		this.userDetails = userDetails;
	}

	/**
	 * @return the authStatus
	 */
	public int getAuthStatus() {
		return authStatus;
	}
	/**
	 * @param authStatus the authStatus to set
	 */
	public void setAuthStatus(int authStatus) {
		this.authStatus = authStatus;
	}
	
	/**
	 * @return the userDetails
	 */
	public UserProfileDTO getUserDetails() {
		return userDetails;
	}
	/**
	 * @param userDetails the userDetails to set
	 */
	public void setUserDetails(UserProfileDTO userDetails) {
		this.userDetails = userDetails;
	}
	
}
