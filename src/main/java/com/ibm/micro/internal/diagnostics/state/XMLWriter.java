package com.ibm.micro.internal.diagnostics.state;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes one XML element of a state snapshot: its start tag, the items inside it, and its end
 * tag, each line indented by the element's level.
 */
public class XMLWriter {
	private Writer out;
	private int indentLevel;
	private String indent;
	private String tag;

	public XMLWriter(Writer out, int indentLevel, String indent, String tag) {
		this.out = out;
		this.indentLevel = indentLevel;
		this.indent = indent;
		this.tag = tag;
	}

	private void line(int level, String text) throws IOException {
		for (int i = 0; i < level; i++) {
			out.write(indent);
		}
		out.write(text);
		out.write('\n');
	}

	public void tagStart() throws IOException {
		line(indentLevel, "<" + tag + ">");
	}

	/** @param attributes the attributes of the start tag, as they are written */
	public void tagStart(String attributes) throws IOException {
		line(indentLevel, "<" + tag + " " + attributes + ">");
	}

	public void tagEnd() throws IOException {
		line(indentLevel, "</" + tag + ">");
	}

	public void item(String name, String value) throws IOException {
		line(indentLevel + 1, "<" + name + ">" + escape(value) + "</" + name + ">");
	}

	public void item(String name, String attributes, String value) throws IOException {
		line(indentLevel + 1, "<" + name + " " + attributes + ">" + escape(value) + "</" + name + ">");
	}

	/** Writes the time (ms since 1970) as a date and time. */
	public void dateItem(String name, long time) throws IOException {
		item(name, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)));
	}

	/**
	 * Writes an XML comment inside the element.
	 */
	public void comment(String text) throws IOException {
		line(indentLevel + 1, "<!-- " + escape(text) + " -->");
	}

	public void error(Throwable t) throws IOException {
		item("error", String.valueOf(t));
	}

	public static String escape(String value) {
		if (value == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
