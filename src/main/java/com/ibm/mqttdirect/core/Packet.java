package com.ibm.mqttdirect.core;

/**
 * A unit of data passed between the modules of a stack: header bytes put in
 * front by the modules it passes through on its way down, and a payload whose
 * data starts at an offset and runs to the end of its array. A received packet
 * carries the data a module read, as its payload. A completion token lets the
 * module that made the packet attach an object of its own.
 */
public class Packet {

	private byte[] header = null;
	private byte[] payload = null;
	private int offset = 0;
	private Object completionToken = null;

	public Packet() {
	}

	/**
	 * Puts header bytes in front of those the packet already has.
	 * @param h the bytes; null adds nothing
	 */
	public void addHeader(byte[] h) {
		if (h == null)
			return;
		if (header == null) {
			header = h;
		} else {
			byte[] both = new byte[h.length + header.length];
			System.arraycopy(h, 0, both, 0, h.length);
			System.arraycopy(header, 0, both, h.length, header.length);
			header = both;
		}
	}

	/**
	 * @return the header bytes, or null when none were added
	 */
	public byte[] getHeader() {
		return header;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * @return the payload array itself (not a copy); its data starts at getOffset()
	 */
	public byte[] getRawPayloadRef() {
		return payload;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public Object getCompletionToken() {
		return completionToken;
	}

	public void setCompletionToken(Object completionToken) {
		this.completionToken = completionToken;
	}
}
