/*
 * Stand-in for the BizFlow server client's string holder, an out parameter of its calls.
 */
package com.hs.bf.web.beans;

public class HWString {

	private String value = "";

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
