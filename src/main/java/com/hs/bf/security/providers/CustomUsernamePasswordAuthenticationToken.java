package com.hs.bf.security.providers;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * <p>Description		: CustomUsernamePasswordAuthenticationToken : This is a class
 * which is extended from UsernamePasswordAuthenticationToken.
 * This class is used to include two additional parameters user 
 * and member along with the credentials as an authentication object.
 * </p>
 *
 */
public class CustomUsernamePasswordAuthenticationToken extends UsernamePasswordAuthenticationToken{
	/**
	 * Optional. It stays null when the two-argument constructor is used.
	 */
	private Object memberid;

	public CustomUsernamePasswordAuthenticationToken(Object principal, Object credentials) {
		super(principal, credentials);
	}
	
	public CustomUsernamePasswordAuthenticationToken(Object principal, Object credentials, Object memberid) {
		super(principal, credentials);
		this.memberid = memberid;
	}

	/**
	 * Passing authorities makes the parent mark the token authenticated. The other constructors
	 * leave it unauthenticated.
	 */
	public CustomUsernamePasswordAuthenticationToken(Object principal, Object credentials, Object memberid, Collection<? extends GrantedAuthority> authorities) {
		super(principal, credentials, authorities);
		this.memberid = memberid;
	}

	public Object getMemberId() {
		return memberid;
	}
}
