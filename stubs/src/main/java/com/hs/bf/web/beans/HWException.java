/*
 * Stand-in for the BizFlow server client's exception, with the error number the server gave.
 */
package com.hs.bf.web.beans;

public class HWException extends Exception {

	private static final long serialVersionUID = 1L;
	private final int number;

	public HWException(int number, String message) {
		super(message);
		this.number = number;
	}

	public int getNumber() {
		return number;
	}
}
