package com.ibm.micro.internal.queue;

/**
 * How a queue is opened: by which user, with which message selector (or none), and for what,
 * as the sum of PUT, GET, PUT_EXCLUSIVE and GET_EXCLUSIVE.
 */
public class OpenOptions {
	public static final int PUT = 1;
	public static final int GET = 2;
	public static final int PUT_EXCLUSIVE = 4;
	public static final int GET_EXCLUSIVE = 8;

	private String user;
	private String selector;
	private int options;

	public OpenOptions(String user, String selector, int options) {
		this.user = user;
		this.selector = selector;
		this.options = options;
	}

	public String getUser() {
		return user;
	}

	public String getSelector() {
		return selector;
	}

	public int getOptions() {
		return options;
	}
}
