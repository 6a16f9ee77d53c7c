/*
 * Reports a broker-management failure either as a text message or as one of the integer codes
 * declared here, which callers read back through getErrorCode.
 */
package com.ibm.micro.management;

/**
 * Exception class for broker management
 * 
 */

public class ManagementException extends Exception {
	/**
	 * Stays 0 unless the int constructor sets it, so the default and message constructors report
	 * the same code as BROKER_START_ERROR.
	 */
	private int errorCode;

	public static int BROKER_START_ERROR = 0;
	public static int BROKER_ALREADY_EXISTS = 1;
	public static int BROKER_DOES_NOT_EXISTS = 2;
	public static int BROKER_INSTANCE_ALREADY_EXISTS = 3;
	public static int BROKER_INSTANCE_IS_RUNNING = 4;
	public static int CONFIG_DIR_RENAMING_ERR = 5;
	public static int CONFIG_DIR_CREATION_ERR = 6;
	public static int FILE_NOT_FOUND_ERR = 7;
	public static int IO_EXCEPTION = 8;
	public static int CONFIG_ADMIN_SVC_UNAVAILABLE = 9;
	public static int MB_DB_PLUGIN_UNAVAILABLE = 10;
	public static int BROKER_INSTANCE_IS_NOT_RUNNING = 11;
	public static int CONFIG_DIR_ALREADY_EXISTS = 12;
	public ManagementException(){
	}

	/**
	 * No message is set here, so getMessage returns null and the code alone identifies the
	 * failure.
	 */
	public ManagementException(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Constructor
	 * @param errorMsg message posted when the error thrown
	 * 
	 */
	public ManagementException(String errorMsg){
		super(errorMsg);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
