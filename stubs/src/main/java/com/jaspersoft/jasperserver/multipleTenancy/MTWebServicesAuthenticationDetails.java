/*
 * Stand-in for the report server's authentication details of a multi-tenant web-service login.
 */
package com.jaspersoft.jasperserver.multipleTenancy;

import java.io.Serializable;

public class MTWebServicesAuthenticationDetails implements Serializable {

	private static final long serialVersionUID = 1L;
}
