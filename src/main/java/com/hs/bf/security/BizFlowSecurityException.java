/*
 * Checked exception for security failures, offering the four usual constructors that pass any
 * message and cause directly to Exception.
 */
package com.hs.bf.security;

/**
 * BizFlowSecurityException Class
 *
 */
public class BizFlowSecurityException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor
	 */
	public BizFlowSecurityException() {
	}

	/**
	 * Constructor
	 */
	public BizFlowSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor
	 */
	public BizFlowSecurityException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 */
	public BizFlowSecurityException(Throwable cause) {
		super(cause);
	}

}
