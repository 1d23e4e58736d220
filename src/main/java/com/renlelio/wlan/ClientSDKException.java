package com.renlelio.wlan;

/**
 * @fileName: ClientSDKException.java
 * @packageName: com.renlelio.wlan
 * @function: This class is used to define an exception class.
 */
public final class ClientSDKException extends Exception {

	/**
	 * Caught in every MMClientSDK method and turned into a numeric result code, never rethrown.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * default constructor
	 */
	public ClientSDKException() {
		super();
	}

	/**
	 * @param message
	 *            : the detail message
	 */
	public ClientSDKException(String message) {
		super(message);
	}

}
