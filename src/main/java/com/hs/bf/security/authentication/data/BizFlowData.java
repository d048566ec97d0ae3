/*
 * Turns rows from a workflow database's member and license tables into lists of role-name strings.
 * getOffices and getOfficesWithPath each get a connection, build the all-roles statement for the
 * configured head office, and pass it to a navigate method that formats each row. Both close the
 * statement and connection in finally blocks. The per-user statement builders return open
 * statements that the caller executes through navigateRoles, navigateRolesWithPath or
 * navigateLicenses and then closes. Connections come from a JNDI data source when both JNDI names
 * are set; otherwise they come from one pooled data source held statically and shared by every
 * instance, which is rebuilt when a test query fails.
 */
package com.hs.bf.security.authentication.data;

import com.hs.bf.security.BizFlowSecurityException;
import com.hs.bf.security.SecurityConstants;
import com.hs.frmwk.web.encoding.Cipher01;
import com.jaspersoft.jasperserver.api.engine.jasperreports.service.impl.PooledDataSource;
import com.jaspersoft.jasperserver.api.engine.jasperreports.service.impl.PooledJdbcDataSourceFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances hold only configuration, but the pool is static. Whichever instance first builds it
 * fixes the driver, URL, user and keychain for every instance until a failed connection test
 * clears it.
 */
public class BizFlowData implements Serializable {
	protected final Log logger = LogFactory.getLog(getClass());

	private String bizFlowServerIP = "";
	private int bizFlowServerPort = 0;
	/**
	 * Bound as the parent member by getOffices and getOfficesWithPath. The statement builders take
	 * a head office argument instead of reading this field.
	 */
	private String bizFlowHeadOfficeID = "";

	private String bizFlowJDBCDriver = "";
	private String bizFlowJDBCURL = "";
	private String bizFlowDBUser = "";
	/**
	 * Used to build the pool only when bizFlowDBKeychainEncrypted is blank after trimming.
	 */
	private String bizFlowDBKeychain = "";
	/**
	 * When non-blank after trimming, this value is passed through Cipher01.decrypt and used
	 * instead of bizFlowDBKeychain. It only matters when a new pool is built.
	 */
	private String bizFlowDBKeychainEncrypted = "";
	/**
	 * The empty string selects the built-in query in getAllRolesStatement. Any other value is
	 * prepared as given.
	 */
	private String bizFlowDBAllRolesQuery = "";
	/**
	 * Bound by position to the custom query. String elements go through getRealValue substitution
	 * and Integer elements are bound with setInt. Null means no parameters are bound.
	 */
	private List<Object> bizFlowDBAllRolesParams = null;
	private String bizFlowDBUserRolesQuery = "";
	private List<Object> bizFlowDBUserRolesParams = null;
	private String bizFlowDBUserLicensesQuery = "";
	private List<Object> bizFlowDBUserLicensesParams = null;
	/**
	 * Called only in pooled mode when the static pool is null, so it must be set before that first
	 * call.
	 */
	private PooledJdbcDataSourceFactory dbcpJdbcDataSourceFactory = null;

	/**
	 * JNDI mode is on only when this and bizFlowJNDIDataSource are both non-empty. The data source
	 * name is looked up inside this context.
	 */
	private String bizFlowJNDIContext = "";
	private String bizFlowJNDIDataSource = "";

	// shared by all instances
	private static PooledDataSource pool = null;
	
	/**
	 * Returns one "name_memberid" string per row of the all-roles statement; with the default
	 * query the rows come in memberpath order. A null connection becomes BizFlowSecurityException;
	 * getConnection returns null only in pooled mode after all its attempts fail. The exception
	 * message names the URL and user but not the keychain.
	 */
	public List<String> getOffices() throws SQLException, NamingException, BizFlowSecurityException {
		List<String> offices = null;
		Connection con = null;
		PreparedStatement stmt = null;
		
		if(logger.isDebugEnabled()) {
			logger.debug("getOffices() start");
		}
		
		try {
			con = getConnection();
			if(null==con ) {			
			throw new BizFlowSecurityException("No active connection: "+bizFlowJDBCURL+", "+bizFlowDBUser+", [PROTECTED]");
			}
			stmt = getAllRolesStatement(con, bizFlowHeadOfficeID);
			offices = navigateRoles(stmt);
		} finally {
			if(stmt!=null) {
				try {stmt.close();}catch(Exception e) {}
			}
			if(con!=null) {
				try {con.close();}catch(Exception e) {}
			}
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("getOffices() end");
		}
		
		return offices;
	}
	
	
	/**
	 * Same flow as getOffices, except each entry also carries the member path from
	 * navigateRolesWithPath. For example, name "Sales", memberid "100" and memberpath "P1" give
	 * "Sales_100:P1".
	 */
	public List<String> getOfficesWithPath() throws SQLException, NamingException, BizFlowSecurityException {
		List<String> offices = null;
		Connection con = null;
		PreparedStatement stmt = null;
		
		if(logger.isDebugEnabled()) {
			logger.debug("getOfficesWithPath() start");
		}
		
		try {
			con = getConnection();
			if(null==con ) {			
			throw new BizFlowSecurityException("No active connection: "+bizFlowJDBCURL+", "+bizFlowDBUser+", [PROTECTED]");		
			}
			stmt = getAllRolesStatement(con, bizFlowHeadOfficeID);
			offices = navigateRolesWithPath(stmt);
		} finally {
			if(stmt!=null) {
				try {stmt.close();}catch(Exception e) {}
			}
			if(con!=null) {
				try {con.close();}catch(Exception e) {}
			}
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("getOfficesWithPath() end");
		}
			
		return offices;
	}


	/**
	 * Separates a live connection from a dropped one by running a trivial query; any exception
	 * yields false. The hint is the JDBC driver class name. For example,
	 * "oracle.jdbc.OracleDriver" contains "oracle" and gets "select 1 from dual", because Oracle
	 * requires a FROM clause. The check is case-sensitive, so a hint that has only "Oracle" gets
	 * "select 1".
	 */
	private boolean testConnection(Connection con, String databaseTypeHint) {
		boolean bResult=false;
		
		String query="select 1";
		if(databaseTypeHint!=null && databaseTypeHint.contains("oracle")){
	  	query="select 1 from dual";
	  }
 		PreparedStatement stmt=null;
 		try{
 			stmt = con.prepareStatement(query);
 	    stmt.executeQuery();
 	    bResult=true;
 		}catch(Exception e){
 			bResult=false;
 		}finally{
 			// Closing the statement also closes the result set left open by executeQuery, as JDBC
 			// specifies.
 			if(stmt!=null) {
 				try {stmt.close();}catch(Exception e) {}
 			}
 		}
 		
 		return bResult;
	}

	/**
	 * Returns a connection the caller must close. Pooled mode tests each connection and retries
	 * with a fresh pool. JNDI mode returns what the data source gives without testing, and lookup
	 * failures surface as NamingException.
	 */
	public Connection getConnection() throws SQLException, NamingException {
		Connection con = null;
		boolean jndiMode = false;
		// Both names must be non-empty. If only one is set, the pooled path is used.
		if (!"".equals(bizFlowJNDIContext) && !"".equals(bizFlowJNDIDataSource)) {
			jndiMode = true;
		}

		if(!jndiMode) {
			// tried counts attempts. The loop continues only while tried <= 3, so there are at
			// most four attempts. For example, fail, fail, pass ends the loop with tried = 3 and
			// testResult true.
			int tried = 0;
			boolean testResult = true;
			// retry with a fresh pool while the connection test fails
			do{
				tried++;
				
				// The shared pool is checked, built and taken under one lock, so threads neither
				// build two pools nor see it cleared between check and use.
				PooledDataSource current;
				synchronized (BizFlowData.class) {
					if (null==pool){
						// The encrypted value wins only when it is non-blank. For example, an
						// encrypted value of "  " trims to blank, so the plain keychain is passed
						// to the factory.
						if (StringUtils.isNotBlank(bizFlowDBKeychainEncrypted.trim())) {
							pool = dbcpJdbcDataSourceFactory.createPooledDataSource(bizFlowJDBCDriver, bizFlowJDBCURL, bizFlowDBUser, Cipher01.decrypt(bizFlowDBKeychainEncrypted, false));
						} else {
							pool = dbcpJdbcDataSourceFactory.createPooledDataSource(bizFlowJDBCDriver, bizFlowJDBCURL, bizFlowDBUser, bizFlowDBKeychain);
						}			
					}
					current = pool;
				}
				
				// If no pool exists, con stays null. A null con makes testConnection return false
				// rather than throw.
				if(current != null) {
					DataSource ds = current.getDataSource();
					con = ds.getConnection();
				}
				// The driver class name serves as the database type hint for the test query.
				testResult=testConnection(con, bizFlowJDBCDriver);
				if(!testResult) {
					// Clearing the shared pool makes the next attempt, and the next call from any
					// instance, build a new one; a pool another thread has built since is kept.
					synchronized (BizFlowData.class) {
						if (pool == current) pool = null;
					}
					// The failed connection goes back to its pool.
					if(con!=null) {
						try {con.close();}catch(Exception e) {}
						con = null;
					}
				}
				
			} while (tried <= 3 && !testResult);

			if (testResult) {
				// A first-attempt success returns quietly. A later success means at least one pool
				// was discarded, so a recovery line with the attempt number goes to standard
				// output.
				if (tried == 1) {
					return con;
				}
				System.out.println(new Date()+" BizFlowData.java(211): WARN> A dropped database connection has been recovered at "+ tried + "-th trial: " + "driver=" + bizFlowJDBCDriver + ", url=" + bizFlowJDBCURL + ", user=" + bizFlowDBUser);
				return con;
			}
			// After four failed tests null is returned. getOffices and getOfficesWithPath turn it
			// into BizFlowSecurityException.
			System.out.println(new Date()+" BizFlowData.java(216): ERROR> Failed to get a database connection after trying "+ tried + " times: " + "driver=" + bizFlowJDBCDriver + ", url=" + bizFlowJDBCURL + ", user=" + bizFlowDBUser);
			return con;
		} else {
			 // lookup JNDI context
        Context initialContext = new InitialContext();
        // The context name is resolved from a new initial context, and the data source name is
        // then resolved relative to it. Each call repeats both lookups, because nothing is cached
        // in this branch.
        Context ctx = (Context)initialContext.lookup(bizFlowJNDIContext);
        // lookup data source from JNDI
        DataSource ds = (DataSource)ctx.lookup(bizFlowJNDIDataSource);
        // get a connection
        con = ds.getConnection();
        // the contexts are not needed once the connection is had
        try {ctx.close();}catch(Exception e) {}
        try {initialContext.close();}catch(Exception e) {}
        return con;
		}
	}
	
    

    /**
     * Returns a prepared but unexecuted statement; the caller owns it and must close it. Its
     * columns suit navigateRoles and navigateRolesWithPath. SQLException from preparing or binding
     * is wrapped in BizFlowSecurityException.
     */
    public PreparedStatement getAllRolesStatement(Connection con, String headOfficeId) throws BizFlowSecurityException {
        if(logger.isDebugEnabled()) {
        	logger.debug("getAllRolesStatement(con, "+headOfficeId+") start");
        }

        PreparedStatement stmt;
        try {
        	// No query found, so use the default.
	        if("".equals(bizFlowDBAllRolesQuery)) {
    				if(logger.isDebugEnabled()) {
    					logger.debug("getAllRolesStatement(): No query found, so it will use default query.");
    				}
	    			// A member qualifies when some parentmember row names the head office as its
	    			// parent. The member's own self-row (memberid = parentid) supplies memberpath,
	    			// which orders the output. The columns name, memberid and memberpath are the
	    			// labels the navigate methods read.
	    			StringBuffer query = new StringBuffer();
	    			query.append("select m.name, m.memberid, pm.memberpath");
	    			query.append("  from member m, parentmember pm");
	    			query.append(" where m.memberid = pm.memberid");
	    			query.append("   and pm.memberid = pm.parentid");
	    			query.append("   and m.memberid in (select memberid");
	    			query.append("                        from parentmember");
	    			query.append("                       where parentid = ?)");
	    			query.append(" order by pm.memberpath");
	    			stmt = con.prepareStatement(query.toString());
	    			stmt.setString(1, headOfficeId);
	        } else {
						if(logger.isDebugEnabled()) {
							logger.debug("getAllRolesStatement(): Query found, so it will be used instead of the default query.");
						}
		    
		        // A custom query must return columns labelled name and memberid, plus memberpath
		        // if the result goes to navigateRolesWithPath, because they are read by label.
		        stmt = con.prepareStatement(bizFlowDBAllRolesQuery);
				    if(bizFlowDBAllRolesParams != null) {
							if(logger.isDebugEnabled()) {
								logger.debug("getAllRolesStatement(): Query parameters will be set.");
						}
				        Object param;
				        Class clazz;
				        String value;
				        int ivalue;
				        // List index i binds parameter i + 1. Here memberId is passed as "", so
				        // "{BFMEMBERID}" binds an empty string. For example, params
				        // ["{BFHEADOFFICEID}", Integer 5] bind headOfficeId to 1 and 5 to 2.
				        // Elements of any other class are skipped and their placeholder stays
				        // unbound. A null element throws NullPointerException from getClass.
				        for(int i=0; i<bizFlowDBAllRolesParams.size(); i++) {
				            param = bizFlowDBAllRolesParams.get(i);
				            clazz = param.getClass();
				            if(String.class == clazz) {
				            	value = getRealValue("", headOfficeId, (String)param);
				            	stmt.setString(i + 1, value);
										if(logger.isDebugEnabled()) {
				            	   logger.debug("getAllRolesStatement(): Param " + (i+1) + ": [" + clazz + "] " + value);
				            	}
				            } else if(Integer.class == clazz) {
				            	ivalue = ((Integer)param).intValue();
				            	stmt.setInt(i + 1, ivalue);
										if(logger.isDebugEnabled()) {
				            	   logger.debug("getAllRolesStatement(): Param " + (i+1) + ": [" + clazz + "] " + ivalue);
				            	}
				            }
				        }
										if(logger.isDebugEnabled()) {
							logger.debug("getAllRolesStatement(): Query parameter setting is done.");
				        }
				    } else {
										if(logger.isDebugEnabled()) {
				        logger.debug("getAllRolesStatement(): Query parameter is null (not specified).");
				    	}
				    }
	    	}
        } catch (SQLException e) {
           throw new BizFlowSecurityException("getAllRolesStatement(): Failed to generate query statement.", e);
        }

        if(logger.isDebugEnabled()) {
        	logger.debug("getAllRolesStatement(con, "+headOfficeId+") end");
        }
        
        return stmt;
    }

	/**
	 * Same shape as getAllRolesStatement, but limited to groups that the given member participates
	 * in. The returned statement yields name, memberid and memberpath, and the caller executes and
	 * closes it.
	 */
	public PreparedStatement getUserRolesStatement(Connection con, String memberId, String headOfficeId) throws BizFlowSecurityException {
        if(logger.isDebugEnabled()) {
        	logger.debug("getUserRolesStatement(con, "+memberId+", "+headOfficeId+") start");
        }

        PreparedStatement stmt;
        try {
        	// No query found, so use the default.
	        if("".equals(getBizFlowDBUserRolesQuery())) {
   				if(logger.isDebugEnabled()) {
					logger.debug("getUserRolesStatement(): No query found, so it will use default query.");
   				}
				// The default query adds a join to vusrgrpprtcp, where usrgrpid is the group and
				// prtcp is the member. It binds the head office first and the member second.
				StringBuffer query = new StringBuffer();
				query.append("select m.name, m.memberid, pm.memberpath");
				query.append("  from member m, parentmember pm, vusrgrpprtcp p");
				query.append(" where m.memberid = pm.memberid");
				query.append("   and pm.memberid = pm.parentid");
				query.append("   and m.memberid in (select memberid");
				query.append("                        from parentmember");
				query.append("                       where parentid = ?)");
				query.append("   and p.usrgrpid = m.memberid");
				query.append("   and p.prtcp = ?");
				query.append(" order by pm.memberpath");
				stmt = con.prepareStatement(query.toString());
				stmt.setString(1, headOfficeId);
				stmt.setString(2, memberId);
	        } else {
							if(logger.isDebugEnabled()) {
								logger.debug("getUserRolesStatement(): Query found, so it will be used instead of the default query.");
						}
		    
		        stmt = con.prepareStatement(getBizFlowDBUserRolesQuery());
				    if(getBizFlowDBUserRolesParams() != null) {
							if(logger.isDebugEnabled()) {
								logger.debug("getUserRolesStatement(): Query parameters will be set.");
						}
				        Object param;
				        Class clazz;
				        String value;
				        int ivalue;
				        // Substitution works as in getAllRolesStatement, except that
				        // "{BFMEMBERID}" now binds the memberId argument.
				        for(int i=0; i<getBizFlowDBUserRolesParams().size(); i++) {
				            param = getBizFlowDBUserRolesParams().get(i);
				            clazz = param.getClass();
				            if(String.class == clazz) {
				            	value = getRealValue(memberId, headOfficeId, (String)param);
				            	stmt.setString(i + 1, value);
										if(logger.isDebugEnabled()) {
				            	   logger.debug("getUserRolesStatement(): Param " + (i+1) + ": [" + clazz + "] " + value);
				            	}
				            } else if(Integer.class == clazz) {
				            	ivalue = ((Integer)param).intValue();
				            	stmt.setInt(i + 1, ivalue);
										if(logger.isDebugEnabled()) {
				            	   logger.debug("getUserRolesStatement(): Param " + (i+1) + ": [" + clazz + "] " + ivalue);
				            	}
				            }
				        }
										if(logger.isDebugEnabled()) {
				            logger.debug("getUserRolesStatement(): Query parameter setting is done.");
				        }
				    } else {
										if(logger.isDebugEnabled()) {
				            logger.debug("getUserRolesStatement(): Query parameter is null (not specified).");
				    	}
				    }
	    	}
        } catch (SQLException e) {
           throw new BizFlowSecurityException("getUserRolesStatement(): Failed to generate query statement.", e);
        }

        if(logger.isDebugEnabled()) {
        	logger.debug("getUserRolesStatement(con, "+memberId+", "+headOfficeId+") end");
        }
        
        return stmt;
    }

    /**
     * useBizFlowAuthority picks both the default query and its result column: true yields fldrid
     * and false yields licsid. navigateLicenses must receive the same flag to read the matching
     * column, and a custom query must return the column that flag selects. headOfficeId matters
     * only for placeholder substitution in a custom query.
     */
    public PreparedStatement getUserLicensesStatement(Connection con, String memberId, String headOfficeId, boolean useBizFlowAuthority) throws BizFlowSecurityException {
        if(logger.isDebugEnabled()) {
        	logger.debug("getUserLicensesStatement(con, "+memberId+", "+headOfficeId+", "+useBizFlowAuthority+") start");
        }

        PreparedStatement stmt;
        try {
        	// No query found, so use the default.
	        if("".equals(getBizFlowDBUserLicensesQuery())) {
   				if(logger.isDebugEnabled()) {
					logger.debug("getUserLicensesStatement(): No query found, so it will use default query.");
   				}
	    			StringBuffer query = new StringBuffer();
	    			// Takes one parameter, the member, which must be of type 'U' with state 'N' or
	    			// 'L'. "select distinct" reports each fldrid once.
	    			if(useBizFlowAuthority) {
	    				query.append("select distinct f.fldrid");
	    				query.append("  from fldrmemberlist f, usrgrpprtcp lg, member m");
	    				query.append(" where m.type = 'U'");
	    				query.append("   and m.state in ('N', 'L')");
	    				query.append("   and m.memberid = ?");
						query.append("   and ((lg.usrgrpid = 'licsgrp006' and f.fldrid = 137)");
						query.append("         or");
						query.append("        (lg.usrgrpid = 'licsgrp007' and f.fldrid = 138))");
	    				query.append("   and lg.prtcp = m.memberid");
	    				query.append("   and f.type = 'A'");
	    				// The subquery unions group IDs from three sources: organization-unit
	    				// inheritance, user-group inheritance and explicit participation. Each
	    				// source keeps a group only if the member holds a licsgrp% participation
	    				// that a derivedauth row of type 'A' links to that group.
	    				query.append("   and f.memberid in (\n");

	    				// Inherited by OU
	    				query.append("\t\t-- Inherited by OU\n");
	    				query.append("\t\tselect authgrp.usrgrpid");
	    				query.append("\t\t  from parentmember pm, usrgrpprtcp authgrp");
	    				query.append("\t\t where m.inherittype in ('U','P')");
	    				query.append("\t\t   and pm.memberid = m.deptid");
	    				query.append("\t\t   and pm.usrinherit = 'T'");
	    				query.append("\t\t   and authgrp.prtcp = pm.parentid");
	    				query.append("\t\t   and authgrp.prtcptype in ('G','D','H')");
	    				query.append("\t\t   and exists (select lic.prtcp");
	    				query.append("\t\t\t\t\t\t from usrgrpprtcp lic, usrgrpprtcp derivedauth");
	    				query.append("\t\t\t\t\t\twhere lic.prtcp = m.memberid");
	    				query.append("\t\t\t\t\t\t  and lic.prtcptype = 'U'");
	    				query.append("\t\t\t\t\t\t  and lic.usrgrpid like 'licsgrp%'");
	    				query.append("\t\t\t\t\t\t  and lic.usrgrpid = derivedauth.usrgrpid");
	    				query.append("\t\t\t\t\t\t  and derivedauth.prtcp = authgrp.usrgrpid");
	    				query.append("\t\t\t\t\t\t  and derivedauth.prtcptype = 'A')\n");
	    				query.append("\t\t union\n");
	    				query.append("\t\t-- Inherited by UG\n");
	    				query.append("\t\tselect authgrp.usrgrpid");
	    				query.append("\t\t  from parentmember pm, usrgrpprtcp grp, usrgrpprtcp authgrp");
	    				query.append("\t\t where m.inherittype in ('U','P')");
	    				query.append("\t\t   and grp.prtcp = m.memberid");
	    				query.append("\t\t   and pm.memberid = grp.usrgrpid");
	    				query.append("\t\t   and pm.usrinherit = 'T'");
	    				query.append("\t\t   and authgrp.prtcp = pm.parentid");
	    				query.append("\t\t   and authgrp.prtcptype in ('G','D','H')");
	    				query.append("\t\t   and exists (select lic.prtcp");
	    				query.append("\t\t\t\t\t\t from usrgrpprtcp lic, usrgrpprtcp derivedauth");
	    				query.append("\t\t\t\t\t\twhere lic.prtcp = m.memberid");
	    				query.append("\t\t\t\t\t\t  and lic.prtcptype = 'U'");
	    				query.append("\t\t\t\t\t\t  and lic.usrgrpid like 'licsgrp%'");
	    				query.append("\t\t\t\t\t\t  and lic.usrgrpid = derivedauth.usrgrpid");
	    				query.append("\t\t\t\t\t\t  and derivedauth.prtcp = authgrp.usrgrpid");
	    				query.append("\t\t\t\t\t\t  and derivedauth.prtcptype = 'A')\n");
	    				query.append("\t\t union\n");
	    				query.append("\t\t-- Explict\n");
	    				query.append("\t\tselect authgrp.usrgrpid");
	    				query.append("\t\t  from usrgrpprtcp authgrp, member grp");
	    				query.append("\t\t where authgrp.prtcp = m.memberid");
	    				query.append("\t\t   and authgrp.prtcptype = 'U'");
	    				query.append("\t\t   and authgrp.usrgrpid = grp.memberid");
	    				query.append("\t\t   and grp.type = 'A'");
	    				query.append("\t\t   and exists (select lic.prtcp");
	    				query.append("\t\t\t\t\t\t from usrgrpprtcp lic, usrgrpprtcp derivedauth");
	    				query.append("\t\t\t\t\t\twhere lic.prtcp = m.memberid");
	    				query.append("\t\t\t\t\t\t  and lic.prtcptype = 'U'");
	    				query.append("\t\t\t\t\t\t  and lic.usrgrpid like 'licsgrp%'");
	    				query.append("\t\t\t\t\t\t  and lic.usrgrpid = derivedauth.usrgrpid");
	    				query.append("\t\t\t\t\t\t  and derivedauth.prtcp = authgrp.usrgrpid");
	    				query.append("\t\t\t\t\t\t  and derivedauth.prtcptype = 'A')\n");
	    				query.append("\t\t)");

	    				stmt = con.prepareStatement(query.toString());
	    				stmt.setString(1, memberId);
	    			} else {
	    				// Inherited by OU
	    				query.append("-- Inherited by OU\n");
	    				query.append("select lic.usrgrpid as licsid");
	    				query.append("  from parentmember pm, member gpm, usrgrpprtcp auth, member mb, usrgrpprtcp lic, member usr");
	    				query.append(" where usr.memberid = ?");
	    				query.append("   and usr.inherittype in ('U', 'P')");
	    				query.append("   and gpm.memberid = usr.memberid");
	    				query.append("   and gpm.type = 'U'");
	    				query.append("   and pm.memberid = gpm.deptid");
	    				query.append("   and pm.usrinherit = 'T'");
	    				query.append("   and auth.prtcp = pm.parentid");
	    				query.append("   and auth.prtcptype in ('G','D','H')");
	    				query.append("   and auth.usrgrpid = mb.memberid");
	    				query.append("   and auth.usrgrpid not like 'prja%'");
	    				query.append("   and mb.memberid = lic.prtcp");
	    				query.append("   and exists (select *");
	    				query.append("                 from usrgrpprtcp");
	    				query.append("                where usrgrpid = lic.usrgrpid");
	    				query.append("                  and prtcp = usr.memberid)\n");

	    				query.append(" union\n");

	    				// Inherited by UG
	    				query.append(" -- Inherited by UG\n");
	    				query.append("select lic.usrgrpid as licsid");
	    				query.append("  from parentmember pm, usrgrpprtcp grp, usrgrpprtcp auth, member mb, usrgrpprtcp lic, member usr");
	    				query.append(" where usr.memberid = ?");
	    				query.append("   and usr.inherittype in ('U', 'P')");
	            query.append("   and grp.prtcp = usr.memberid");
	            query.append("   and pm.memberid = grp.usrgrpid");
	            query.append("   and pm.usrinherit = 'T'");
	    				query.append("   and auth.prtcp = pm.parentid");
	    				query.append("   and auth.prtcptype in ('G','D','H')");
	    				query.append("   and auth.usrgrpid = mb.memberid");
	    				query.append("   and auth.usrgrpid not like 'prja%'");
	    				query.append("   and mb.memberid = lic.prtcp");
	    				query.append("   and exists (select *");
	    				query.append("                 from usrgrpprtcp");
	    				query.append("                where usrgrpid = lic.usrgrpid");
	    				query.append("                  and prtcp = usr.memberid)\n");

	    				query.append(" union\n");
	    				query.append("-- Explicitly assigned\n");
	    				query.append("select lic.usrgrpid as licsid");
	    				query.append("  from usrgrpprtcp auth, member mb, usrgrpprtcp lic, member usr");
	    				query.append(" where usr.memberid = ?");
	    				query.append("   and usr.inherittype in ('N', 'P')");
	    				query.append("   and auth.prtcp = usr.memberid");
	    				query.append("   and auth.prtcptype in ('U')");
	    				query.append("   and auth.usrgrpid = mb.memberid");
	    				query.append("   and auth.usrgrpid not like 'prja%'");
	    				query.append("   and mb.memberid = lic.prtcp");
	    				query.append("   and exists (select *");
	    				query.append("                 from usrgrpprtcp");
	    				query.append("                where usrgrpid = lic.usrgrpid");
	    				query.append("                  and prtcp = usr.memberid)\n");

	    				// There are three placeholders, one per union branch, and all are bound to
	    				// the member.
	    				stmt = con.prepareStatement(query.toString());
	    				stmt.setString(1, memberId);
	    				stmt.setString(2, memberId);
	    				stmt.setString(3, memberId);
	    			}
	        } else {
							if(logger.isDebugEnabled()) {
								logger.debug("getUserLicensesStatement(): Query found, so it will be used instead of the default query.");
						}
		    
		        // This is prepared as given; its placeholders are filled from
		        // getBizFlowDBUserLicensesParams using the same rules as the other builders.
		        stmt = con.prepareStatement(getBizFlowDBUserLicensesQuery());
				    if(getBizFlowDBUserLicensesParams() != null) {
							if(logger.isDebugEnabled()) {
								logger.debug("getUserLicensesStatement(): Query parameters will be set.");
						}
				        Object param;
				        Class clazz;
				        String value;
				        int ivalue;
				        for(int i=0; i<getBizFlowDBUserLicensesParams().size(); i++) {
				            param = getBizFlowDBUserLicensesParams().get(i);
				            clazz = param.getClass();
				            if(String.class == clazz) {
				            	value = getRealValue(memberId, headOfficeId, (String)param);
				            	stmt.setString(i + 1, value);
										if(logger.isDebugEnabled()) {
				            	   logger.debug("getUserLicensesStatement(): Param " + (i+1) + ": [" + clazz + "] " + value);
				            	}
				            } else if(Integer.class == clazz) {
				            	ivalue = ((Integer)param).intValue();
				            	stmt.setInt(i + 1, ivalue);
										if(logger.isDebugEnabled()) {
				            	   logger.debug("getUserLicensesStatement(): Param " + (i+1) + ": [" + clazz + "] " + ivalue);
				            	}
				            }
				        }
										if(logger.isDebugEnabled()) {
				        logger.debug("getUserLicensesStatement(): Query parameter setting is done.");
				    	}
				    } else {
										if(logger.isDebugEnabled()) {
				        logger.debug("getUserLicensesStatement(): Query parameter is null (not specified).");
				    	}
				    }
	    	}
        } catch (SQLException e) {
           throw new BizFlowSecurityException("getUserLicensesStatement(): Failed to generate query statement.", e);
        }

        if(logger.isDebugEnabled()) {
        	logger.debug("getUserLicensesStatement(con, "+memberId+", "+headOfficeId+") end");
        }
        
        return stmt;
    }
    
    /**
     * Maps exact placeholder tokens to call values: "{BFMEMBERID}" becomes memberId,
     * "{BFHEADOFFICEID}" becomes headOfficeId, and any other string is bound as a literal. The
     * match is exact and case-sensitive, so " {BFMEMBERID}" with a leading space stays literal.
     */
    private String getRealValue(String memberId, String headOfficeId, String param) {
        String realValue;
        if("{BFMEMBERID}".equals(param)) {
            realValue = memberId;
        } else if("{BFHEADOFFICEID}".equals(param)) {
            realValue = headOfficeId;
        } else {
            realValue = param;
        }
        
        return realValue;
    }

    /**
     * Executes the license statement, maps each row to a role name and drops rows that map to
     * none. For the administrator member ID, ROLE_ADMINISTRATOR and ROLE_SUPERUSER are appended
     * after any license roles. Any other member with no mapped license is refused with
     * BizFlowSecurityException, or gets ROLE_USER alone when allowNonReportLicensedUserLogin is
     * true. The statement is left open for the caller.
     */
    public List<String> navigateLicenses(PreparedStatement stmt, String memberId, boolean useBizFlowAuthority, boolean allowNonReportLicensedUserLogin) throws SQLException, BizFlowSecurityException {
    	List<String> roles = new ArrayList<String>();
		ResultSet rs = null;
    	if(logger.isDebugEnabled()) {
    		logger.debug("navigateLicenses(stmt) start");
    	}
		
		try {
			if(logger.isDebugEnabled()) {
				logger.debug("navigateLicenses(): Roles from BizFlow are: ");
			}
			// i counts only rows that mapped to a role, so a member whose rows all map to "" is
			// treated as unlicensed.
			int i = 0;

			rs = stmt.executeQuery();
			if(rs != null) {
				String roleName;
				while (rs.next()) {
				    if(useBizFlowAuthority) {
				    	// getInt and getString pick different getRoleName overloads: one matches
				    	// folder IDs and the other matches license IDs.
				    	roleName = getRoleName(rs.getInt("fldrid"));
				    } else {
				    	roleName = getRoleName(rs.getString("licsid"));
				    }
				    if(!"".equals(roleName)) {
				    	roles.add(roleName);
	
							if(logger.isDebugEnabled()) {
					        logger.debug("navigateLicenses(): License " + i + ": " + roleName);
					    }
	            i++;
				    }
				}
			} else {
				logger.warn("navigateLicenses(): rs is null");
			}
			
			// For example, the administrator with one designer row ends with [ROLE_DESIGNER,
			// ROLE_ADMINISTRATOR, ROLE_SUPERUSER]. A non-administrator with zero mapped rows and
			// the flag true ends with [ROLE_USER].
			if(SecurityConstants.BIZFLOW_ADMINISTRATOR_MEMBER_ID.equals(memberId)) {
				roles.add("ROLE_ADMINISTRATOR");
				roles.add("ROLE_SUPERUSER");
				if(logger.isDebugEnabled()) {
		            logger.debug("navigateLicenses(): License " + i + ": ROLE_ADMINISTRATOR");
				}
				
			} else if (0 == i) {
				if(!allowNonReportLicensedUserLogin) {
					throw new BizFlowSecurityException("This user does not have either Report User or Report Designer privilege.");
				}
				roles.add("ROLE_USER");
				if(logger.isDebugEnabled()) {
		            logger.debug("navigateLicenses(): License " + i + ": ROLE_USER");
				}
			}

		} finally {
			if(rs!=null) {
				try {rs.close();}catch(Exception e) {}
			}
		}

		if(logger.isDebugEnabled()) {
	    	logger.debug("navigateLicenses(stmt) end");
		}

    	return roles;
    }

	/**
	 * An unrecognized folder ID returns "", which navigateLicenses drops without counting.
	 */
	private String getRoleName(int folderid) {
	    String roleName = "";
	    if (SecurityConstants.BIZFLOW_FUNCTION_REPORT_REPOSITORY_MANAGEMENT_FOLDER_ID == folderid) {
	    	roleName = "ROLE_DESIGNER";
	    } else if (SecurityConstants.BIZFLOW_FUNCTION_REPORT_VIEW_FOLDER_ID == folderid) {
	    	roleName = "ROLE_USER";
	    }
	    return roleName;
	}

	/**
	 * An unrecognized license ID returns "", which navigateLicenses drops without counting.
	 */
	private String getRoleName(String license) {
	    String roleName = "";
	    if (SecurityConstants.BIZFLOW_DESIGNER_LICENSE_ID.equals(license)) {
	    	roleName = "ROLE_DESIGNER";
	    } else if (SecurityConstants.BIZFLOW_USER_LICENSE_ID.equals(license)) {
	    	roleName = "ROLE_USER";
	    }
	    return roleName;
    }

	/**
	 * Formats each row as name + "_" + memberid; for example, name "Sales" and memberid "100" give
	 * "Sales_100". Through string concatenation a SQL NULL becomes the text "null". An empty
	 * result yields an empty list, never null, and the statement is left open.
	 */
	public List<String> navigateRoles(PreparedStatement stmt) throws SQLException {
    	List<String> roles = new ArrayList<String>();
		ResultSet rs = null;
    	if(logger.isDebugEnabled()) {
    		logger.debug("navigateRoles(stmt) start");
    	}
		
		try {
			if(logger.isDebugEnabled()) {
				logger.debug("navigateRoles(): Roles from BizFlow are: ");
			}
			int i = 0;

			rs = stmt.executeQuery();
			if(rs != null) {
				String name;
				String memberid;
				while (rs.next()) {
				    name = rs.getString("name");
				    memberid = rs.getString("memberid");
				    roles.add(name + "_" + memberid);

					if(logger.isDebugEnabled()) {
			            logger.debug("navigateRoles(): Role " + i + ": " + name);
			        }
                
                i++;
				}
			} else {
				logger.warn("navigateRoles(): rs is null");
			}
			
			if(0 == i) {
				if(logger.isDebugEnabled()) {
					logger.debug("navigateRoles(): No roles from BizFlow");
				}
			}

		} finally {
			if(rs!=null) {
				try {rs.close();}catch(Exception e) {}
			}
		}

		if(logger.isDebugEnabled()) {
	    	logger.debug("navigateRoles(stmt) end");
		}

    	return roles;
    }

	/**
	 * Like navigateRoles, but appends ":" and memberpath to each entry, and the debug log shows
	 * the full string rather than only the name.
	 */
	public List<String> navigateRolesWithPath(PreparedStatement stmt) throws SQLException {
    	List<String> roles = new ArrayList<String>();
		ResultSet rs = null;
    	if(logger.isDebugEnabled()) {
    		logger.debug("navigateRolesWithPath(stmt) start");
    	}
		
		try {
			if(logger.isDebugEnabled()) {
				logger.debug("navigateRolesWithPath(): Roles from BizFlow are: ");
			}
			int i = 0;

			rs = stmt.executeQuery();
			if(rs != null) {
				String name;
				String memberid;
				String path;
				while (rs.next()) {
				    name = rs.getString("name");
				    memberid = rs.getString("memberid");
				    path = rs.getString("memberpath");
				    roles.add(name + "_" + memberid + ":" + path);

					if(logger.isDebugEnabled()) {
			            logger.debug("navigateRolesWithPath(): Role " + i + ": " + name + "_" + memberid + ":" + path);
			        }
                
                i++;
				}
			} else {
				logger.warn("navigateRolesWithPath(): rs is null");
			}
			
			if(0 == i) {
				if(logger.isDebugEnabled()) {
					logger.debug("navigateRolesWithPath(): No roles from BizFlow");
				}
			}

		} finally {
			if(rs!=null) {
				try {rs.close();}catch(Exception e) {}
			}
		}

		if(logger.isDebugEnabled()) {
	    	logger.debug("navigateRolesWithPath(stmt) end");
		}

    	return roles;
    }


	/**
	 * @param bizFlowServerIP the bizFlowServerIP to set
	 */
	public void setBizFlowServerIP(String bizFlowServerIP) {
		this.bizFlowServerIP = bizFlowServerIP;
	}

	/**
	 * @return the bizFlowServerIP
	 */
	public String getBizFlowServerIP() {
		return bizFlowServerIP;
	}

	/**
	 * @param bizFlowServerPort the bizFlowServerPort to set
	 */
	public void setBizFlowServerPort(int bizFlowServerPort) {
		this.bizFlowServerPort = bizFlowServerPort;
	}

	/**
	 * @return the bizFlowServerPort
	 */
	public int getBizFlowServerPort() {
		return bizFlowServerPort;
	}

	/**
	 * @param bizFlowHeadOfficeID the bizFlowHeadOfficeID to set
	 */
	public void setBizFlowHeadOfficeID(String bizFlowHeadOfficeID) {
		// Read by getOffices and getOfficesWithPath when they build the all-roles statement.
		this.bizFlowHeadOfficeID = bizFlowHeadOfficeID;
	}

	/**
	 * @return the bizFlowHeadOfficeID
	 */
	public String getBizFlowHeadOfficeID() {
		return bizFlowHeadOfficeID;
	}

	/**
	 * @param bizFlowJDBCDriver the bizFlowJDBCDriver to set
	 */
	public void setBizFlowJDBCDriver(String bizFlowJDBCDriver) {
		this.bizFlowJDBCDriver = bizFlowJDBCDriver;
	}

	/**
	 * @return the bizFlowJDBCDriver
	 */
	public String getBizFlowJDBCDriver() {
		return bizFlowJDBCDriver;
	}

	/**
	 * @param bizFlowJDBCURL the bizFlowJDBCURL to set
	 */
	public void setBizFlowJDBCURL(String bizFlowJDBCURL) {
		this.bizFlowJDBCURL = bizFlowJDBCURL;
	}

	/**
	 * @return the bizFlowJDBCURL
	 */
	public String getBizFlowJDBCURL() {
		return bizFlowJDBCURL;
	}

	/**
	 * @param bizFlowDBUser the bizFlowDBUser to set
	 */
	public void setBizFlowDBUser(String bizFlowDBUser) {
		this.bizFlowDBUser = bizFlowDBUser;
	}

	/**
	 * @return the bizFlowDBUser
	 */
	public String getBizFlowDBUser() {
		return bizFlowDBUser;
	}

	/**
	 * @param bizFlowDBKeychain the bizFlowDBKeychain to set
	 */
	public void setBizFlowDBKeychain(String bizFlowDBKeychain) {
		this.bizFlowDBKeychain = bizFlowDBKeychain;
	}

	/**
	 * @return the bizFlowDBKeychain
	 */
	public String getBizFlowDBKeychain() {
		return bizFlowDBKeychain;
	}

	/**
	 * @return the bizFlowDBKeychainEncrypted
	 */
	public String getBizFlowDBKeychainEncrypted() {
		return bizFlowDBKeychainEncrypted;
	}

	/**
	 * @param bizFlowDBKeychainEncrypted the bizFlowDBKeychainEncrypted to set
	 */
	public void setBizFlowDBKeychainEncrypted(String bizFlowDBKeychainEncrypted) {
		// Takes precedence over the plain keychain when non-blank. An already built shared pool
		// keeps the credentials it was created with.
		this.bizFlowDBKeychainEncrypted = bizFlowDBKeychainEncrypted;
	}

    /**
     * @param bizFlowDBAllRolesQuery the bizFlowDBAllRolesQuery to set
     */
    public void setBizFlowDBAllRolesQuery(String bizFlowDBAllRolesQuery) {
        // getAllRolesStatement compares this with "" exactly, so only the empty string selects the
        // built-in query.
        this.bizFlowDBAllRolesQuery = bizFlowDBAllRolesQuery;
    }

    /**
     * @return the bizFlowDBAllRolesQuery
     */
    public String getBizFlowDBAllRolesQuery() {
        return bizFlowDBAllRolesQuery;
    }

    /**
     * @param bizFlowDBAllRolesParams the bizFlowDBAllRolesParams to set
     */
    public void setBizFlowDBAllRolesParams(List<Object> bizFlowDBAllRolesParams) {
        // The list reference is stored as given. Only String and Integer elements get bound.
        this.bizFlowDBAllRolesParams = bizFlowDBAllRolesParams;
    }

    /**
     * @return the bizFlowDBAllRolesParams
     */
    public List<Object> getBizFlowDBAllRolesParams() {
        return bizFlowDBAllRolesParams;
    }

    /**
     * @param bizFlowDBUserRolesQuery the bizFlowDBUserRolesQuery to set
     */
    public void setBizFlowDBUserRolesQuery(String bizFlowDBUserRolesQuery) {
        // Only the empty string makes getUserRolesStatement use its built-in query.
        this.bizFlowDBUserRolesQuery = bizFlowDBUserRolesQuery;
    }

    /**
     * @return the bizFlowDBUserRolesQuery
     */
    public String getBizFlowDBUserRolesQuery() {
        return bizFlowDBUserRolesQuery;
    }

    /**
     * @param bizFlowDBUserRolesParams the bizFlowDBUserRolesParams to set
     */
    public void setBizFlowDBUserRolesParams(List<Object> bizFlowDBUserRolesParams) {
        this.bizFlowDBUserRolesParams = bizFlowDBUserRolesParams;
    }

    /**
     * @return the bizFlowDBUserRolesParams
     */
    public List<Object> getBizFlowDBUserRolesParams() {
        return bizFlowDBUserRolesParams;
    }

    /**
     * @param bizFlowDBUserLicensesQuery the bizFlowDBUserLicensesQuery to set
     */
    public void setBizFlowDBUserLicensesQuery(String bizFlowDBUserLicensesQuery) {
        // Only the empty string makes getUserLicensesStatement use its built-in queries, whose
        // result column then depends on useBizFlowAuthority.
        this.bizFlowDBUserLicensesQuery = bizFlowDBUserLicensesQuery;
    }

    /**
     * @return the bizFlowDBUserLicensesQuery
     */
    public String getBizFlowDBUserLicensesQuery() {
        return bizFlowDBUserLicensesQuery;
    }

    /**
     * @param bizFlowDBUserLicensesParams the bizFlowDBUserLicensesParams to set
     */
    public void setBizFlowDBUserLicensesParams(List<Object> bizFlowDBUserLicensesParams) {
        // The list reference is stored as given. String elements may use the {BFMEMBERID} and
        // {BFHEADOFFICEID} tokens.
        this.bizFlowDBUserLicensesParams = bizFlowDBUserLicensesParams;
    }

    /**
     * @return the bizFlowDBUserLicensesParams
     */
    public List<Object> getBizFlowDBUserLicensesParams() {
        return bizFlowDBUserLicensesParams;
    }

    /**
	 * @param dbcpJdbcDataSourceFactory the dbcpJdbcDataSourceFactory to set
	 */
	public void setDbcpJdbcDataSourceFactory(
			PooledJdbcDataSourceFactory dbcpJdbcDataSourceFactory) {
		// Consulted only in pooled mode when the static pool is null, so a change has no effect
		// while a shared pool exists.
		this.dbcpJdbcDataSourceFactory = dbcpJdbcDataSourceFactory;
	}

    /**
     * @param bizFlowJNDIContext the bizFlowJNDIContext to set
     */
    public void setBizFlowJNDIContext(String bizFlowJNDIContext) {
        // If this or bizFlowJNDIDataSource is left empty, getConnection stays on the pooled path.
        this.bizFlowJNDIContext = bizFlowJNDIContext;
    }

    /**
     * @return the bizFlowJNDIContext
     */
    public String getBizFlowJNDIContext() {
        return bizFlowJNDIContext;
    }

    /**
     * @param bizFlowJNDIDataSource the bizFlowJNDIDataSource to set
     */
    public void setBizFlowJNDIDataSource(String bizFlowJNDIDataSource) {
        // Resolved relative to the context named by bizFlowJNDIContext, not from the initial
        // context.
        this.bizFlowJNDIDataSource = bizFlowJNDIDataSource;
    }

    /**
     * @return the bizFlowJNDIDataSource
     */
    public String getBizFlowJNDIDataSource() {
        return bizFlowJNDIDataSource;
    }

}
