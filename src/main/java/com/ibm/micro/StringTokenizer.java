/*
 * Walks a string with one cursor and hands out each run of characters between delimiters, so no
 * token is ever empty.
 */
package com.ibm.micro;

/**
 * Splits a string at a single delimiter character. Empty tokens are skipped.
 */
public class StringTokenizer {

	private String str;
	private char delim;
	/**
	 * Index of the next token's first character, or str.length() when no tokens remain.
	 */
	private int pos = 0;

	public StringTokenizer(String str, char delim) {
		this.str = str;
		this.delim = delim;
		// Leading delimiters are skipped here, so for ",,a" the first token is "a", and for ",,"
		// hasMoreTokens is false at once.
		skipDelimiters();
	}

	private void skipDelimiters() {
		while (pos < str.length() && str.charAt(pos) == delim) {
			pos++;
		}
	}

	public boolean hasMoreTokens() {
		return pos < str.length();
	}

	public String nextToken() {
		if (pos >= str.length()) {
			throw new java.util.NoSuchElementException();
		}
		int end = str.indexOf(delim, pos);
		if (end == -1) {
			end = str.length();
		}
		String token = str.substring(pos, end);
		pos = end;
		skipDelimiters();
		return token;
	}
}
