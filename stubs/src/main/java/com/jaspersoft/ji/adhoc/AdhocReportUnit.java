/*
 * Stand-in for the report server's ad hoc report, which a user is editing in the session.
 */
package com.jaspersoft.ji.adhoc;

import java.io.Serializable;

public class AdhocReportUnit implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String uri;

	public AdhocReportUnit(String uri) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	}
}
