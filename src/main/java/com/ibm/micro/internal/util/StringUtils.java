package com.ibm.micro.internal.util;

/**
 * String helpers.
 */
public class StringUtils {
	/**
	 * @return the characters of the string in reverse order
	 */
	public static String reverse(String s) {
		return new StringBuffer(s).reverse().toString();
	}
}
