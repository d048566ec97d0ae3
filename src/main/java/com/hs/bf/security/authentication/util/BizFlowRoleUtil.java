package com.hs.bf.security.authentication.util;

public class BizFlowRoleUtil {

	/**
	 * Upper-cases the role name and replaces spaces, commas and ampersands with underscores.
	 * @param roleName
	 * @return
	 */
	public static String getRoleName(String roleName){
		roleName = roleName.toUpperCase();
		roleName = roleName.replaceAll(" ","_").replaceAll(",","_").replaceAll("&","_");
		return roleName;
	}
	
	public static String getJRoleName(String roleName){
		// Example: "Sales & Ops" becomes "ROLE_SALES___OPS", since each replaced character gets
		// its own underscore.
		return "ROLE_" + getRoleName(roleName);
	}
	
}
