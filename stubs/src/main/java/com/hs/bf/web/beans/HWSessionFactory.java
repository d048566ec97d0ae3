/*
 * Stand-in for the BizFlow server client's session factory.
 */
package com.hs.bf.web.beans;

public class HWSessionFactory {

	public HWSession newInstance() {
		return new HWSession();
	}
}
