package com.hs.bf.security.authentication.dao;

import com.hs.bf.hwsa.HWUtil;
import com.hs.bf.security.BizFlowSecurityException;
import com.hs.bf.security.SecurityConstants;
import com.hs.bf.security.authentication.data.AuthenticationResponse;
import com.hs.bf.security.authentication.data.BizFlowData;
import com.hs.bf.security.authentication.data.UserProfileDTO;
import com.hs.bf.web.beans.HWException;
import com.hs.bf.web.beans.HWSession;
import com.hs.bf.web.beans.HWSessionFactory;
import com.hs.bf.web.beans.HWSessionInfo;
import com.hs.bf.web.beans.HWString;
import com.jaspersoft.jasperserver.api.common.domain.ExecutionContext;
import com.jaspersoft.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.jaspersoft.jasperserver.api.metadata.common.domain.Resource;
import com.jaspersoft.jasperserver.api.metadata.common.service.RepositoryService;
import com.jaspersoft.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.jaspersoft.jasperserver.api.metadata.user.domain.Role;
import com.jaspersoft.jasperserver.api.metadata.user.domain.Tenant;
import com.jaspersoft.jasperserver.api.metadata.user.domain.TenantQualified;
import com.jaspersoft.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.jaspersoft.jasperserver.api.metadata.user.service.TenantService;
import com.jaspersoft.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.jaspersoft.jasperserver.war.common.JasperServerUtil;
import com.jaspersoft.ji.adhoc.AdhocReportUnit;
import com.jaspersoft.ji.adhoc.service.SessionAttributeManager;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.webflow.execution.RequestContext;
import org.springframework.webflow.execution.RequestContextHolder;

/**
 * BizFlowUserAuthenticationImpl.java <br/>
 * <br/>
 * This class implements the 
 * com.hs.bf.security.authentication.dao.BizFlowUserAuthentication interface
 * where logic is encapsulated to authenticate bizflow users to return necessary 
 * users information especially about granted roles to the caller. Among others:
 * <ul>
 * <li>{@link #authenticateUser(String, String, String, String)} - Authentication</li>
 * <li>{@link #getOffices()} - Retrieve office list</li>
 * </ul>
 */
public class BizFlowUserAuthenticationImpl implements BizFlowUserAuthentication {

	
	protected final Log logger = LogFactory.getLog(getClass());
	
	/** The Object defined in com.hs.bf.security.authentication.data.BizFlowData class */	
	private BizFlowData bizflowData = null;

	/** Default roles that should be assigned to every authenticated users. */
	private List defaultInternalRoles;
	
	/** Whether to use own role authority management or 
	 *  BizFlow's Org group management.
	 */
	private boolean useBizFlowAuthority = true;
	
	/** Whether to allow the login of user who has no 
	 *  BizFlow's report license.
	 */
	private boolean allowNonReportLicensedUserLogin = false;
	
	/** 
	 * Tenant ID returned by getTenantId().
	 */
	private String tenantId = null;

	/** 
	 * The bean for the internal ObjectPermissionService. 
	 * 
	 * This attribute may be null if you have not defined 
	 * the objectPermissionService attribute for an instance
	 * of this class.
	 */
	private ObjectPermissionService objectPermissionService = null;
	
	/** 
	 * The bean for the internal UserAuthorityService. 
	 */
	private UserAuthorityService userService;

	/** 
	 * The bean for the internal TenantService. 
	 */
	private TenantService tenantService;

	/** 
	 * The bean for the internal RepositoryService. 
	 */
	private RepositoryService repository;

	/** 
	 * The transaction manager used when reading roles. 
	 */
	private AbstractPlatformTransactionManager transactionManager;

	/** 
	 * Constants for Roles Setting Task
	 */
	private static final int NO_PERMISSION_SET = -1;
	private static final int INHERITED = 1 << 8;
	private static final String RESOURCE = "resource";
	private static final String DECODE = "decode";

	/**
	 * Method authenticateUser
	 * 
	 * If a member ID is given, no checking on password is done;
	 * the roles of that member are loaded.
	 * 
	 * If a member ID is not given and a BizFlow server IP and port are
	 * configured, the user is logged in through the BizFlow server.
	 * 
	 * Otherwise the ID and the password is 
	 * checked against BizFlow member table to find a matching record 
	 * if a couple of check meets:
	 * password matches, 
	 * member type is 'U' (e.g. User),
	 * member state is 'N' (e.g. Normal).  
	 * 
	 * @param remoteAddress
	 * @param userId
	 * @param password
	 * @param memberId Optional(can be null)
	 * @return AuthenticationResponse
	 * @throws SecurityException
	 */
	public AuthenticationResponse authenticateUser( 
												    String remoteAddress, 
													String userId, 
													String password,
													String memberId
												  )
	throws SecurityException 
	{
		AuthenticationResponse response = null;
		if (logger.isDebugEnabled()) {
			logger.debug("authenticateUser(remoteAddress="+remoteAddress+
						 ", userId="+userId+", password= [PROTECTED]"+
						 ", memberId="+memberId+") start");
		}
		try {
			UserProfileDTO user = authenticateBizFlow(remoteAddress, 
														userId, password, memberId);
			if (user != null) {
				response = new AuthenticationResponse(SecurityConstants.AUTHENTICATION_SUCCESS, user);
			}
		}
		catch (Exception e) {
			throw 
				new SecurityException(
					  "authenticateUser(remoteAddress="+remoteAddress+
					  ", userId="+userId+", password= [PROTECTED]"+
					  ", memberId="+memberId+") failed: ", 
					  e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("authenticateUser(remoteAddress="+remoteAddress+
						 ", userId="+userId+", password= [PROTECTED]"+
						 ", memberId="+memberId+") end");
		}
		return response;
	}

	public List<String> getOffices() throws SecurityException {
		List<String> offices;
		try {
			offices = bizflowData.getOffices();
		}
		catch (Exception e) {
			throw new SecurityException("getOffices() failed: ", e);
		}
		return offices;
	}
	
	public List<String> getOfficesWithPath() throws SecurityException {
		List<String> offices;
		try {
			offices = bizflowData.getOfficesWithPath();
		}
		catch (Exception e) {
			throw new SecurityException("getOfficesWithPath() failed: ", e);
		}
		return offices;
	}

	public InputStream getLicenseInfo() throws SecurityException {
		InputStream licenseInfoXML;
		try {
			HWSessionFactory hwSessionFactory = new HWSessionFactory();
			HWSession hwSession = hwSessionFactory.newInstance();
			licenseInfoXML = hwSession.getLicenseInfoXMLEx(bizflowData.getBizFlowServerIP(), 
															bizflowData.getBizFlowServerPort());
		}
		catch (Exception e) {
			throw new SecurityException("getLicenseInfo() failed: ", e);
		}
		return licenseInfoXML;
	}
	
	/**
	 * private Method authenticateBizFlow
	 * 
	 * If a member ID is given, no checking on password is done.
	 * 
	 * If a member ID is not given and a BizFlow server IP and port are
	 * configured, the user is logged in through the BizFlow server.
	 * 
	 * Otherwise the ID and the password is 
	 * checked against BizFlow member table to find a matching record 
	 * if a couple of check meets:
	 * password matches, 
	 * member type is 'U' (e.g. User),
	 * member state is 'N' (e.g. Normal).  
	 * 
	 * @param remoteAddress
	 * @param userId
	 * @param password
	 * @param memberId(Optional)
	 * @return
	 */
	private UserProfileDTO authenticateBizFlow( String remoteAddress, 
												String userId, 
												String password,
												String memberId) {
		UserProfileDTO user = null;
		if (logger.isDebugEnabled()) {
			logger.debug("authenticateBizFlow(remoteAddress="+remoteAddress+
						 ", userId="+userId+", password=[PROTECTED]"+
						 ", memberId="+memberId+") start");
		}
		if (null != memberId && !"".equals(memberId)) {
			if (logger.isDebugEnabled()) {
				logger.debug("authenticateBizFlow(): Will authenticate with memberId="+memberId);
			}
			try {
				user = getUserProfile(userId, "", memberId);
			}
			catch (BizFlowSecurityException e) {
				logger.warn("authenticateBizFlow(): getUserProfile(userId, \"\", memberId) failed: "+e);
			}
		}
		else if (!"".equals(bizflowData.getBizFlowServerIP()) && 
				 0 != bizflowData.getBizFlowServerPort()) {
			/**
			 * If both BizFlow server IP and port are non-empty string and non-zero value
			 * respectively,
			 * member authentication by the HWSession "logInWeb" API is used.
			 */
			if (logger.isDebugEnabled()) {
				logger.debug("authenticateBizFlow(): bizFlowServerIP and bizFlowServerPort are given");
				logger.debug("authenticateBizFlow(): Will authenticate by userId="+userId+
														" and password=[PROTECTED]"+
														" to "+bizflowData.getBizFlowServerIP()+
														":"+bizflowData.getBizFlowServerPort());
			}
			boolean forceLogin = true;
			try {
				HWSessionFactory hwSessionFactory = new HWSessionFactory();
				HWSession hwSession = hwSessionFactory.newInstance();
				HWString userInfoPath = new HWString();
				String sessionInfoXML = hwSession.logInWeb(bizflowData.getBizFlowServerIP(), 
													bizflowData.getBizFlowServerPort(),
													remoteAddress,
													userId,
													password,
													forceLogin,
													userInfoPath);
				if (null != sessionInfoXML && sessionInfoXML.length() > 0) {
					if (logger.isDebugEnabled()) {
						logger.debug("authenticateBizFlow(): HWSession.logIn("+
																	bizflowData.getBizFlowServerIP()+", "+
																	bizflowData.getBizFlowServerPort()+", "+
																	userId+", [PROTECTED], "+
																	forceLogin+") succeed");
					}
					HWSessionInfo hwSessionInfo = new HWSessionInfo();
					hwSessionInfo.reset(sessionInfoXML);
					String bfMemberID = hwSessionInfo.get("USERID");
					if (logger.isDebugEnabled()) {
						logger.debug("authenticateBizFlow(): USERID from SessionInfo is "+bfMemberID);
					}
					user = getUserProfile(userId, password, bfMemberID);
				}
				else {
					logger.warn("authenticateBizFlow(): Length of SessionInfo is 0, maybe login failed");
				}
			}
			catch (BizFlowSecurityException be) {
				logger.warn("authenticateBizFlow(): getUserProfile(userId, password, memberId) failed: "+be);
			}
			catch (HWException he) {
				logger.warn("authenticateBizFlow(): HWSession.logIn("+
															bizflowData.getBizFlowServerIP()+", "+
															bizflowData.getBizFlowServerPort()+", "+
															userId+", [PROTECTED], "+
															forceLogin+") failed: "+he.getNumber());
			}
		}
		else {
			if (logger.isDebugEnabled()) {
				logger.debug("authenticateBizFlow(): Will authenticate with userId="+userId+", password=[PROTECTED]");
			}
			try {
				user = getUserProfile(userId, password);
			}
			catch (BizFlowSecurityException e) {
				logger.warn("authenticateBizFlow(): getUserProfile(userId, password) failed: "+e);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("authenticateBizFlow(remoteAddress="+remoteAddress+
						 ", userId="+userId+", password=[PROTECTED]"+
				 		 ", memberId="+memberId+") end");
		}
		return user;
	}

	/**
	 * method getUserProfile
	 * 
	 * This method returns a UserProfileDTO instance if a couple of conditions 
	 * are met:
	 * password matches, 
	 * member type is 'U' (e.g. User),
	 * member state is 'N' (e.g. Normal).
	 * 
	 * If a matching member is found, the overloaded method 
	 * getUserProfile(connection, userId, password, memberId) is 
	 * called internally to build the UserProfileDTO; otherwise 
	 * null is returned.
	 * 
	 * @param userId
	 * @param password
	 * @return UserProfileDTO if a matching record in the database.
	 * @throws BizFlowSecurityException
	 */
	private UserProfileDTO getUserProfile(String userId, String password) 
																		throws BizFlowSecurityException {
		UserProfileDTO user = null;
		Connection con = null;
		PreparedStatement stmt = null;
		if (logger.isDebugEnabled()) {
			logger.debug("getUserProfile(userId = "+userId+
										", password = [PROTECTED]) start");
		}
		try {
			con  = bizflowData.getConnection();

			if (con == null) {
				throw new BizFlowSecurityException(
													"No active connection: "+
													bizflowData.getBizFlowJDBCURL()+", "+
													bizflowData.getBizFlowDBUser()+", [PROTECTED]"
												  ); 
			}
			
			String query = "select * from member where loginid = ?";

			stmt = con.prepareStatement(query);
			stmt.setString(1, userId);

			String memberId = getMemberID(stmt, password);
			if ( memberId != null && !"".equals(memberId) ) {
				user = getUserProfile(con, userId, password, memberId);
			}
			else {
				if (logger.isDebugEnabled()) {
					logger.debug("getUserProfile(): No such user: "+userId);
				}
			}
		}
		catch (SQLException se) {
			throw new BizFlowSecurityException("Exception on getUserProfile()", se);
		}
		catch (Exception e) {
			throw new BizFlowSecurityException("Exception on getUserProfile()", e);
		}
		finally {
			if (null != con) {
				try {
					con.close();
				}
				catch (Exception ex) {}
			}
			if (null != stmt) {
				try {
					stmt.close();
				}
				catch (Exception dummy) {}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getUserProfile(userId = "+userId+
						 			", password = [PROTECTED]) end");
		}
		return user;
	}

	/**
	 * method getUserProfile
	 * 
	 * A member ID is passed to this method.
	 * 0. Assume that a such member exists.
	 * 1. Get user roles from the database tables.
	 * 2. Set the user ID as a name of user in UserProfileDTO.
	 * 
	 * @param userId
	 * @param password
	 * @param memberId
	 * @return UserProfileDTO instance.
	 * @throws BizFlowSecurityException
	 */
	private UserProfileDTO getUserProfile(	String userId, 
											String password,
											String memberId)
	throws BizFlowSecurityException {
		if (logger.isDebugEnabled()) {
			logger.debug("getUserProfile(userId="+userId+
										", password=[PROTECTED]"+
										", memberId="+memberId+") start");
		}
		List<String> roles = getUserRoles(memberId, bizflowData.getBizFlowHeadOfficeID());
		UserProfileDTO user = new UserProfileDTO(userId, password, true, addDefaultInternalRoles(roles));
		if (logger.isDebugEnabled()) {
			logger.debug("getUserProfile(userId="+userId+
						 ", password=[PROTECTED]"+
						 ", memberId="+memberId+") end");
		}
		return user;
	}

	/** 
	 * private method getUserProfile
	 * 
	 * This method calls getUserRoles(...) with the given connection
	 * to retrieve the member's roles and returns an UserProfileDTO 
	 * instance with a boolean value, "true".
	 * 
	 * Return values:
	 * A UserProfileDTO instance whose boolean state indicates 
	 * successful authentication.
	 * 
	 * @param con
	 * @param userId
	 * @param password
	 * @param memberId
	 * @return UserProfileDTO
	 * @throws BizFlowSecurityException
	 */
	private UserProfileDTO getUserProfile(
											Connection con, 
											String userId, 
											String password,
											String memberId
										 ) 
	throws BizFlowSecurityException {
		if (logger.isDebugEnabled()) {
			logger.debug("getUserProfile(con, userId="+userId+
										", password=[PROTECTED]"+
										", memberId="+memberId+") start");
		}
		List<String> roles = getUserRoles(con, memberId, bizflowData.getBizFlowHeadOfficeID());
		UserProfileDTO user = new UserProfileDTO(userId, password, true, addDefaultInternalRoles(roles));
		if (logger.isDebugEnabled()) {
			logger.debug("getUserProfile(con, userId="+userId+
										", password=[PROTECTED]"+
										", memberId="+memberId+") end");
		}
		return user;
	}
	
	/**
	 * method getUserRoles
	 * 
	 * Opens a connection and retrieves the roles of the given member.
	 * 
	 * @param memberId
	 * @param headOfficeID
	 * @return
	 * @throws BizFlowSecurityException
	 */
	private List<String> getUserRoles(String memberId, String headOfficeID) throws BizFlowSecurityException {
		List<String> roles = null;
		Connection con = null;
		if (logger.isDebugEnabled()) {
			logger.debug("getUserRoles("+memberId+", "+headOfficeID+") start");
		}
		try {
			con  = bizflowData.getConnection();
			if (con == null) {
				throw new BizFlowSecurityException(
													"No active connection: "+
													bizflowData.getBizFlowJDBCURL()+", "+
													bizflowData.getBizFlowDBUser()+", [PROTECTED]"
												  ); 
			}
			roles = getUserRoles(con, memberId, headOfficeID);
		}
		catch (NamingException ne) {
			throw new BizFlowSecurityException(
												"getConnection(): "+
												bizflowData.getBizFlowJNDIDataSource(),
												ne
											  );
		}
		catch (SQLException se) {
			throw new BizFlowSecurityException(
												"getConnection(): "+
												bizflowData.getBizFlowJDBCURL()+", "+
												bizflowData.getBizFlowDBUser()+", [PROTECTED]",
												se
											  ); 
		}
		finally {
			if (null != con) {
				try {
					con.close();
				}
				catch (Exception ex) {}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getUserRoles("+memberId+", "+headOfficeID+") end");
		}
		return roles;
	}
	
	/**
	 * method getUserRoles
	 * 
	 * This method retrieves roles granted to a certain member ID
	 * from the user's licenses and the user's roles.
	 * 
	 * Return values:
	 * List<String> - roles granted to given user, or null if 
	 * the member ID is empty.
	 * 
	 * @param con
	 * @param memberId
	 * @param headOfficeId - obtained from BizFlowData.getBizFlowHeadOfficeID()
	 * @return List<String>
	 * @throws BizFlowSecurityException
	 */
	private List<String> getUserRoles(
										Connection con, 
										String memberId,
										String headOfficeId
										) throws BizFlowSecurityException {
		List<String> roles = null;
		PreparedStatement stmt = null;
		if (logger.isDebugEnabled()) {
			logger.debug("getUserRoles(con, "+memberId+", "+headOfficeId+") start");
		}
		try {
			if (!"".equals(memberId)) {
				stmt = bizflowData.getUserLicensesStatement(
																con,
																memberId, 
																headOfficeId,
																useBizFlowAuthority
														  );
				if (stmt != null) {
					roles = 
						bizflowData.navigateLicenses(
														stmt, 
														memberId, 
														useBizFlowAuthority,
														allowNonReportLicensedUserLogin
													);
					stmt = 
						bizflowData.getUserRolesStatement(
															con,
															memberId, 
															headOfficeId
														 );
					if (stmt != null) {
						roles.addAll(bizflowData.navigateRoles(stmt));
					}
					else {
						logger.warn("getUserRoles(): getUserRolesStatement() returns null");
					}
				}
				else {
					logger.warn("getUserRoles(): getUserLicensesStatement() returns null");
				}
			}
		}
		catch (SQLException e) {
			throw new BizFlowSecurityException("getUserRoles(): User "+memberId+" failed to retrive roles.", e);
		}
		finally	{
			if (null != stmt) {
				try {
					stmt.close();
				}
				catch (Exception dummy) {}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getUserRoles(con, "+memberId+", "+headOfficeId+") end");
		}
		return roles;
	}
	
	/**
	 * method getMemberID
	 * 
	 * This method is called by method getUserProfile(userId, password) and
	 * retieves MEMBERID field of a matching record,  i.e. correct id, password, 
	 * memberstatus and membertype.
	 * After every check meets, this method returns MEMBERID if a matching record
	 * or an empty string, "", if not so.
	 * 
	 * @param PreparedStatement stmt
	 * @param password
	 * @return memberId
	 * @throws SQLException
	 * @throws BizFlowSecurityException
	 */
	private String getMemberID(	PreparedStatement stmt, 
								String password
							  ) throws SQLException, BizFlowSecurityException {
		String memberId = "";
		ResultSet rs = null;
		if (logger.isDebugEnabled()) {
			logger.debug("getMemberID(stmt, password) start");
		}
		try {
			rs = stmt.executeQuery();
			if (rs != null) {
				if ( rs.next() ) {
					if (!checkUserType(rs.getString("type"))) {
						throw new BizFlowSecurityException("The type should be 'U'");
					}
					if (!checkUserState(rs.getString("state"))) {
						throw new BizFlowSecurityException("The state should be 'N'");
					}
					if (!checkCredential(rs.getString("passwd"), password)) {
						throw new BizFlowSecurityException("Password does not match");
					}
					memberId = rs.getString("memberid");
					if (memberId == null) {
						throw new BizFlowSecurityException("No memberid field. Check the member table");
					}
					if (logger.isDebugEnabled()) {
						logger.debug("getMemberID(): Read \"memberid\" field: "+memberId);
					}
				}
				else {
					if (logger.isDebugEnabled()) {
						logger.debug("getMemberID(): No records");
					}
				}
			}
			else {
				logger.warn("getMemberID(): rs is null");
			}
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception de) {}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getMemberID(): memberId = "+memberId);
			logger.debug("getMemberID(stmt, password) end");
		}
		return memberId;
	}

	/**
	 * method checkUserType
	 * 
	 * This method returns true if given user is actually a BizFlow user
	 * where type field in bizflow member table is 'U', or false if not.
	 * 
	 * @param type	- fetched from the BizFlow member table
	 * @return true - if type is 'U' (means User)
	 * 			false - if not
	 */
	private boolean checkUserType(String type) throws BizFlowSecurityException {
		boolean user = false;
		if (type != null) {
			if ("U".equals(type)) {
				if (logger.isDebugEnabled()) {
					logger.debug("checkUserType(): This is a User('U')");	
				}
				user = true;
			}
			else {
				if (logger.isDebugEnabled()) {
					logger.debug("checkUserType(): This is not a User('U') type: "+type);	
				}
			}
		}
		else {
			throw new BizFlowSecurityException("No type field. Check the member table");
		}
		return user;
	}
	
	/**
	 * method checkUserState
	 * 
	 * This method returns true if given user is actually
	 * in 'normal' state.
	 * 
	 * @param state	- fetched from the BizFlow member table
	 * @return true if user is in normal state('N' - Normal)
	 * 			false if not
	 */

	private boolean checkUserState(String state) throws BizFlowSecurityException {
		boolean normal = false;
		if (state != null) {
			if ("N".equals(state)) {
				if (logger.isDebugEnabled()) {
					logger.debug("checkUserState(): State of this user is Normal('N')");
				}
				normal = true;
			}
			else {
				if (logger.isDebugEnabled()) {
					logger.debug("checkUserState(): State of this user is not Normal('N'): "+state);
				}
			}
		}
		else {
			throw new BizFlowSecurityException("No state field. Check the member table");
		}
		return normal;
	}

	/**
	 * method checkCredential
	 * 
	 * This method returns true if given password is matches
	 * the one actually stored in the bizflow member table, or 
	 * false if not so.
	 * 
	 * @param credential - fetched from the BizFlow member table
	 * @param password
	 * @return true if password matches
	 */
	private boolean checkCredential(String credential, String password) throws BizFlowSecurityException {
		boolean match = false;
		if (credential != null) {
			if (password != null) {
				String encryptedPassword = HWUtil.getEncryptString(password);
				if (credential.equals(encryptedPassword)) {
					if (logger.isDebugEnabled()) {
						logger.debug("checkCredential(): Password matched");
					}
					match = true;
				}
				else {
					if (logger.isDebugEnabled()) {
						logger.debug("checkCredential(): Password does not match");
					}
				}
			}
			else {
				throw new BizFlowSecurityException("Password should not null");
			}
		}
		else {
			throw new BizFlowSecurityException("No password field. Check the member table");
		}
		return match;
	}

	/**
	 * method addDefaultInternalRoles
	 * 
	 * This method always returns non-diminished list to include the 
	 * configured default internal roles, or ROLE_USER if none are configured.
	 * 
	 * @param roles user roles
	 * @return roles including default internal roles.
	 */
	
	private List<String> addDefaultInternalRoles(List<String> roles) {
		if (logger.isDebugEnabled()) {
			logger.debug("addDefaultInternalRoles() start");
		}
		if (null == roles) {
			roles = new ArrayList<String>();
		}
		if (null != defaultInternalRoles) {
			for (int i = defaultInternalRoles.size() - 1; i >= 0; i--) {
				String _role = (String)defaultInternalRoles.get(i);
				roles.add(_role);
				if (logger.isDebugEnabled()) {
					logger.debug("addDefaultInternalRoles(): Default internal role "+_role+" added");
				}
			}
		}
		else {
			roles.add("ROLE_USER");
			if (logger.isDebugEnabled()) {
				logger.debug("addDefaultInternalRoles(): Default internal role ROLE_USER added");
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("addDefaultInternalRoles() end");
		}
		return roles;
	}

	public Map<String, Integer> getRoles() {

		RequestContext context = RequestContextHolder.getRequestContext();
		Map<String,Integer> permissionsMap = new HashMap<String,Integer>();
		if (context != null) {
			ExecutionContext executionContext = getExecutionContext(context); 
			Resource res = null;
			Object flowScopeResource = context.getFlowScope().get(RESOURCE);

			/** Use the flow-scope value only when it is a Resource. */
			if (flowScopeResource instanceof Resource) {
				res = (Resource)flowScopeResource;
			}
			if (res == null) {
				String resourceUri = getResourceUri(context);
				if (null != resourceUri) {
					res = repository.getResource(executionContext, resourceUri);
					if (res == null) res = repository.getFolder(executionContext, resourceUri);		
					context.getFlowScope().put(RESOURCE,res);
				}
			}
			if (res != null) {
				TransactionDefinition transactionDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
				TransactionStatus transaction = transactionManager.getTransaction(transactionDefinition);
				List roleList = userService.getRoles(null, null);
				roleList = filterUserOrRoleList(executionContext, roleList, res);
			    Iterator i = roleList.iterator();
			    while (i.hasNext()) {
			        Role role = (Role) i.next();
			        int permissionToDisplay = NO_PERMISSION_SET;
			        if (null != objectPermissionService) {
				    	List permissions = objectPermissionService.getObjectPermissionsForObjectAndRecipient(executionContext, res, role);
				        if (permissions != null && permissions.size() >0) {
				          ObjectPermission objectPermission = (ObjectPermission) permissions.get(0);
				          if (objectPermission != null && objectPermission.getPermissionRecipient() != null) {
				              permissionToDisplay = objectPermission.getPermissionMask() + goUpFolderChainToGetPermission(executionContext, res, role);
				          }
				        }                        
						if (permissionToDisplay == NO_PERMISSION_SET) {
				            permissionToDisplay = goUpFolderChainToGetPermission(executionContext, res, role)  + INHERITED;
						}
			        }
			        permissionsMap.put(role.getRoleName(), permissionToDisplay);
			    }
				transactionManager.commit(transaction);
			}
		}
		return  permissionsMap;
	}
	
	private String getResourceUri(RequestContext context) {
		String resourceUri = null;
		String decode = context.getRequestParameters().get(DECODE);
		if(decode != null && decode.equals("true") && context.getRequestParameters().get(RESOURCE) != null){
			try {
				resourceUri = URLDecoder.decode(context.getRequestParameters().get(RESOURCE), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		else{
			resourceUri = context.getRequestParameters().get(RESOURCE);
		}
		if (null == resourceUri)
		{
			AdhocReportUnit adhocReport = (AdhocReportUnit)SessionAttributeManager.getInstance().getSessionAttribute("adhocReport", context);
			if(null!=adhocReport)
			{
				resourceUri = adhocReport.getURI();
			}
		}
		return resourceUri;
	}
	
	/* 
	 * Returns role and user list that belongs to the same tenant with the resource
	 */
	private List<TenantQualified> filterUserOrRoleList(ExecutionContext executionContext, List<TenantQualified> userOrRoleList, Resource r) {
			String resourceUri = r.getURIString();
			List<TenantQualified> roles = new ArrayList<TenantQualified>();
			for(TenantQualified userOrRole : userOrRoleList)
			{
				Tenant tenant = tenantService.getTenant(executionContext, userOrRole.getTenantId());
				String tenantFolderUri = tenant != null ? tenant.getTenantFolderUri() : "/"; 
				if (resourceUri.startsWith(tenantFolderUri)) {
					roles.add(userOrRole);
				}
			}
			return roles;
	}

	private int goUpFolderChainToGetPermission(ExecutionContext context, Resource resource, Object roleOrUser) {
		int permission = NO_PERMISSION_SET;
		if (null != objectPermissionService) {
			permission = objectPermissionService.getInheritedObjectPermissionMask(context, resource, roleOrUser);
		}
		int inheritedPermission = permission << 9;
		return inheritedPermission;
	}

	/* 
	 * Returns execution context for underlying services
	 */
	protected static ExecutionContext getExecutionContext(RequestContext reqContext) {
		return getExecutionContext(JasperServerUtil.getExecutionContext(reqContext), reqContext);
	}

	
	/* 
	 * Returns execution context for underlying services
	 */
	protected static ExecutionContext getExecutionContext(ExecutionContext exContext, RequestContext reqContext) {
		String dashFrameParam = reqContext.getRequestParameters().get("viewAsDashboardFrame");
		Boolean dashFlowParam = (Boolean)reqContext.getFlowScope().get("isDashboard");
		
		if (Boolean.valueOf(dashFrameParam) || (dashFlowParam != null && dashFlowParam))
		{
			exContext = EngineServiceImpl.getRuntimeExecutionContext(exContext);
		}
		return exContext;
	}

	/** Setters */
	
	public void setBizFlowData(BizFlowData bizflowData) {
		this.bizflowData = bizflowData;
	}

	public void setDefaultInternalRoles(List defaultInternalRoles) {
		this.defaultInternalRoles = defaultInternalRoles;
	}

	public void setUseBizFlowAuthority(boolean useBizFlowAuthority) {
		this.useBizFlowAuthority = useBizFlowAuthority;
	}

	public void setAllowNonReportLicensedUserLogin(boolean allowNonReportLicensedUserLogin) {
		this.allowNonReportLicensedUserLogin = allowNonReportLicensedUserLogin;
	}

	/** Getters */

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
	
	public void setObjectPermissionService(ObjectPermissionService objectPermissionService) {
		this.objectPermissionService = objectPermissionService;
	}

	public void setUserService(UserAuthorityService userService) {
		this.userService = userService;
	}

	public void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}

	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}

	public void setTransactionManager(AbstractPlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}
}
