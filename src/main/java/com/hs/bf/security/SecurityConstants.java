/*
 * Shared constants: authentication status codes, the member-ID form parameter name, two report
 * folder function IDs, two license group IDs and the administrator member ID; the private
 * constructor blocks instantiation.
 */
package com.hs.bf.security;

/**
 * SecurityConstants Class
 *
 */
public class SecurityConstants {
    private SecurityConstants() {
    	super();
    }

    public static int AUTHENTICATION_SUCCESS = 0;
    public static int AUTHENTICATION_FAILED = 1;

    public static final String ACEGI_SECURITY_FORM_MEMBERID_KEY = "j_memberid";
    public static final int BIZFLOW_FUNCTION_REPORT_REPOSITORY_MANAGEMENT_FOLDER_ID = 137;
    public static final int BIZFLOW_FUNCTION_REPORT_VIEW_FOLDER_ID =138;
   
    public static final String BIZFLOW_DESIGNER_LICENSE_ID = "licsgrp003"; // D role    
    public static final String BIZFLOW_USER_LICENSE_ID = "licsgrp004"; // U role   
    public static final String BIZFLOW_ADMINISTRATOR_MEMBER_ID = "9999999999";
    	
  
}
