package com.hs.bf.security.providers;

import com.hs.bf.security.SecurityConstants;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * <p>Description		: CustomUsernamePasswordAuthenticationFilter : The login form filter
 * that hands the login ID, the password and the BizFlow member ID to the authentication manager
 * in a CustomUsernamePasswordAuthenticationToken.
 * </p>
 *
 */
public class CustomUsernamePasswordAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
		// An absent field becomes "", as the provider makes of a token without a member ID.
		String memberId = request.getParameter(SecurityConstants.ACEGI_SECURITY_FORM_MEMBERID_KEY);
		CustomUsernamePasswordAuthenticationToken authRequest = new CustomUsernamePasswordAuthenticationToken(
				obtainUsername(request), obtainPassword(request), memberId == null ? "" : memberId);
		setDetails(request, authRequest);
		return getAuthenticationManager().authenticate(authRequest);
	}
}
