/*
 * Authenticates Spring Security username and password logins against BizFlow through an injected
 * UserAuthenticationService. authenticate gathers the user name, the password, an optional member
 * id carried by CustomUsernamePasswordAuthenticationToken, and a remote address from the request
 * details. It passes them to the service and turns a successful response into an authenticated
 * token whose authorities are normalized BizFlow role names. Role synchronization runs once, at
 * the moment the SynchronizationService is injected. The authentication service must be set before
 * authenticate is called.
 */
package com.hs.bf.security.providers;

import com.hs.bf.security.BizFlowSecurityException;
import com.hs.bf.security.SecurityConstants;
import com.hs.bf.security.authentication.data.AuthenticationResponse;
import com.hs.bf.security.authentication.data.UserProfileDTO;
import com.hs.bf.security.authentication.service.SynchronizationService;
import com.hs.bf.security.authentication.service.UserAuthenticationService;
import com.hs.bf.security.authentication.util.BizFlowRoleUtil;
import com.jaspersoft.jasperserver.multipleTenancy.MTWebServicesAuthenticationDetails;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * <p>Description		: BizFlowAuthenticationProvider : This is the customized authentication provider
 * in order to authenticate users through BizFlow.
 * </p>
 *
 */
public class BizFlowAuthenticationProvider implements AuthenticationProvider, InitializingBean, MessageSourceAware {
	
	protected final Log logger = LogFactory.getLog(getClass());	
	private UserAuthenticationService authenticationService = null;
	private SynchronizationService synchronizationService = null;
	
	public BizFlowAuthenticationProvider(){
		if(logger.isDebugEnabled()){
			logger.debug("BizFlowAuthenticationProvider is created");
		}
	}	

	/**
	 * authenticate() : This method fetches the user details and 
	 * checks if that user is valid or not.
	 */
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		if(logger.isDebugEnabled()){
			logger.debug("authenticate() start");
		}
	
		String principal = null, credentials = null;
		
		// Getting the user name
		if(authentication.getPrincipal() != null){
			principal = authentication.getPrincipal().toString();
			if(logger.isDebugEnabled()){
				logger.debug("authenticate() principal = " + principal);
			}
		}else{
			if(logger.isDebugEnabled()){
				logger.debug("authenticate() principal is null");
			}
		}
		
		// Getting the password
		if(authentication.getCredentials() != null){
			credentials = authentication.getCredentials().toString();
			if(logger.isDebugEnabled()){
				logger.debug("authenticate() credentials = [PROTECTED]");
			}
		}else{
			if(logger.isDebugEnabled()){
				logger.debug("authenticate() credentials is null");
			}
		}
		
		// Getting the member id
		String memberId = "";
		// The member id is read only from the custom token; a plain
		// UsernamePasswordAuthenticationToken passes the empty string on to the service.
		if(authentication instanceof CustomUsernamePasswordAuthenticationToken){
			if(logger.isDebugEnabled()){
				logger.debug("authenticate() authentication is instanceof CustomUsernamePasswordAuthenticationToken");
			}
			// A token made without a member id keeps the empty string.
			memberId = ObjectUtils.toString(((CustomUsernamePasswordAuthenticationToken)authentication).getMemberId());
			if(logger.isDebugEnabled()){
				logger.debug("authenticate() memberId = " + memberId);
			}
		}else{
			if(logger.isDebugEnabled()){
				logger.debug("authenticate() authentication is not instanceof CustomUsernamePasswordAuthenticationToken");
				logger.debug("authenticate() So the memberId will not being used");
			}
		}
		
		String remoteAddress = null;
		WebAuthenticationDetails details = null;
		AuthenticationResponse authResponse = null;
		Object authDetailObj = authentication.getDetails();
		// Web-services logins carry multi-tenant details with no remote address, so the fixed
		// value "localhost" is sent instead; all other requests are expected to carry
		// WebAuthenticationDetails.
		if(authDetailObj instanceof MTWebServicesAuthenticationDetails){
			remoteAddress = "localhost";
		}else{
			details = (WebAuthenticationDetails) authentication.getDetails();
			remoteAddress = details.getRemoteAddress();
		}
		
		try {
			// A BizFlowSecurityException is rewrapped as BadCredentialsException so that Spring
			// Security treats a service failure as a failed login rather than an unexpected error.
			authResponse = authenticationService.authenticateUser(remoteAddress, principal, credentials, memberId);
		} catch (BizFlowSecurityException e) {
			throw new BadCredentialsException("Exception occurred while executing service", e);
		}
		
		UsernamePasswordAuthenticationToken result = null;
		// When the service returns null, the method returns null, which Spring Security reads as
		// "this provider cannot decide" and lets other providers try.
		if(authResponse != null){
			UserDetails user = null;
			// Any status other than AUTHENTICATION_SUCCESS is rejected with
			// BadCredentialsException.
			if(authResponse.getAuthStatus() == SecurityConstants.AUTHENTICATION_SUCCESS){
				UserProfileDTO userObj = authResponse.getUserDetails();
				List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
				List<String> roles = userObj.getRoles();
				if(roles != null){
					for(int i = 0; i < roles.size(); i++){
						// Roles are normalized without the "ROLE_" prefix; for example, "Sales &
						// Ops" becomes "SALES___OPS", because the space and the ampersand each
						// turn into an underscore.
						authorities.add(new SimpleGrantedAuthority(BizFlowRoleUtil.getRoleName(roles.get(i))));
						// This line logs at info level for every role, whether or not debug
						// logging is on.
						logger.info("UserID: " + userObj.getUserId() + ", Role: " + roles.get(i));
					}
				}else{
					if(logger.isDebugEnabled()){
						logger.debug("authenticate(): No granted roles");
					}
				}
				// The four true flags mark the account as enabled, not expired, with credentials
				// not expired, and not locked.
				user = new User(userObj.getUserId(), userObj.getPassword(), true, true, true, true, authorities);
				// The three-argument constructor marks the token as authenticated; its credentials
				// are the password as submitted, not the one in the profile.
				result = new UsernamePasswordAuthenticationToken(user, credentials, user.getAuthorities());
				// The original details are copied over so that later filters still see the
				// request's details on the authenticated token.
				result.setDetails(authentication.getDetails());
			}else{
				throw new BadCredentialsException("Bad Credentials");
			}
		}
		if(logger.isDebugEnabled()){
			logger.debug("authenticate() end");
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public boolean supports(Class authentication) {
		// Any subclass is accepted as well, so CustomUsernamePasswordAuthenticationToken is
		// handled by this provider.
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}
	
	/**
	 * This is a setter to set the authenticationService
	 * @param authService
	 */
	public void setAuthenticationService(UserAuthenticationService authService){
		this.authenticationService = authService;
	}

	/**
	 * Sets the synchronizationService and runs the role synchronization.
	 * @param syncService the synchronizationService to set
	 */
	public void setSynchronizationService(SynchronizationService syncService) {
		this.synchronizationService = syncService;
		// Synchronization runs as a side effect of injection, so it happens whenever the container
		// wires this bean, and the argument must not be null.
		this.synchronizationService.bizflowRolesSynchronization();
	}

	public void afterPropertiesSet() throws Exception {
		// Nothing to do.
	}
	public void setMessageSource(MessageSource messageSource) {
		// Nothing to do.
	}
}
