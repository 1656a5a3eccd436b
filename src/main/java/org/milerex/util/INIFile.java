/*
 * Loads an .ini file into an ordered map of sections, lets callers read values as strings,
 * integers, longs or booleans and set them, and writes the whole map back to the same path.
 * Comment lines gathered while parsing attach to the next section or entry. readComment and
 * formatComment convert comment text between the stored form, without delimiters, and the written
 * form, with '; ' before each line. Sections and entries render themselves through toString, which
 * save uses.
 */
package org.milerex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * <p>An .ini file: sections of key=value entries, with ';' or '#' comments.
 * A missing section or key reads as null.</p>
 */
public final class INIFile {
	private static final String commentDelimiter = ";";
	private String filePath;
	/**
	 * Maps section name to IniSection, in file order; a section created by setProperty goes at the
	 * end.
	 */
	private LinkedHashMap sections = new LinkedHashMap();

	public INIFile(String filePath) {
		this.filePath = filePath;
		File f = new File(filePath);
		// A missing file gives an empty map, but filePath is kept so save can create the file.
		if (!f.exists()) return;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			IniSection section = null;
			String comment = null;
			for (String line; (line = reader.readLine()) != null; ) {
				line = line.trim();
				if (line.length() == 0) continue;
				// Consecutive comment lines are joined with \n, without their delimiter, until a
				// section or an entry takes them.
				if (line.startsWith(";") || line.startsWith("#")) {
					comment = (comment == null) ? line.substring(1).trim() : comment + "\n" + line.substring(1).trim();
				} else if (line.startsWith("[") && line.endsWith("]")) {
					String name = line.substring(1, line.length() - 1).trim();
					section = new IniSection(this, name, comment);
					// A repeated section name replaces the earlier section in the map, which keeps
					// its first position.
					this.sections.put(name, section);
					comment = null;
				} else if (section != null && line.indexOf('=') > 0) {
					int eq = line.indexOf('=');
					// Splits at the first '=', so a=b=c gives key a and value b=c.
					section.putEntry(line.substring(0, eq).trim(), line.substring(eq + 1).trim(), comment);
					comment = null;
				}
			}
		} catch (IOException e) {
			// On a read error the sections parsed so far are kept.
			e.printStackTrace();
		} finally {
			try { if (reader != null) reader.close(); } catch (IOException e) {}
		}
	}

	public final String getStringProperty(String section, String key) {
		IniSection s = (IniSection) this.sections.get(section);
		IniEntry entry = (s == null) ? null : s.getEntry(key);
		return (entry == null) ? null : entry.getValue();
	}

	public final Integer getIntegerProperty(String section, String key) {
		String value = getStringProperty(section, key);
		try {
			// Both a missing and a malformed value give null, for example "12a" or "1.5".
			return (value == null) ? null : Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public final Long getLongProperty(String section, String key) {
		String value = getStringProperty(section, key);
		try {
			return (value == null) ? null : Long.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * "true", "yes" and "1" read as true, any other value as false.
	 */
	public final Boolean getBooleanProperty(String section, String key) {
		String value = getStringProperty(section, key);
		if (value == null) return null;
		// YES and True count as true too, but of the digit forms only the exact text 1 does, not
		// 01.
		return Boolean.valueOf(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1"));
	}

	public final void setProperty(String section, String key, String value, String comment) {
		IniSection s = (IniSection) this.sections.get(section);
		if (s == null) {
			s = new IniSection(this, section);
			this.sections.put(section, s);
		}
		// A null value is stored as an empty string, which gives key= in the file.
		s.putEntry(key, (value == null) ? "" : value, comment);
	}

	public final void setProperty(String section, String key, int value, String comment) {
		setProperty(section, key, Integer.toString(value), comment);
	}

	public final void setProperty(String section, String key, long value, String comment) {
		setProperty(section, key, Long.toString(value), comment);
	}

	/**
	 * Writes the whole file back to the path it was read from.
	 */
	public final boolean save() {
		Writer out = null;
		try {
			// Truncates and rewrites the file; on failure the error is logged at level -1 and
			// false is returned.
			out = new OutputStreamWriter(new FileOutputStream(this.filePath), "UTF-8");
			out.write(toString());
			return true;
		} catch (IOException e) {
			SignerUtil.log(e.toString(), -1);
			return false;
		} finally {
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
	}

	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = this.sections.values().iterator(); it.hasNext(); ) {
			// Each section's own text is followed by CRLF.
			sb.append(it.next().toString()).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Comment text as kept in memory: the lines without their delimiters.
	 */
	static String readComment(INIFile file, String comment) {
		if (comment == null) return null;
		StringBuffer sb = new StringBuffer();
		for (String line : comment.split("\r?\n")) {
			line = line.trim();
			// Only one delimiter is removed per line, so ";;x" becomes ";x".
			if (line.startsWith(";") || line.startsWith("#")) line = line.substring(1).trim();
			if (sb.length() > 0) sb.append("\n");
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * Comment text as written to the file: each line behind the delimiter.
	 */
	static String formatComment(INIFile file, String comment) {
		StringBuffer sb = new StringBuffer();
		// readComment returns null for null, so callers must pass a non-null comment. For example
		// "a\nb" becomes "; a\r\n; b\r\n", and '#' comments are written back with ';'.
		for (String line : readComment(file, comment).split("\n")) {
			sb.append(commentDelimiter).append(" ").append(line).append("\r\n");
		}
		return sb.toString();
	}
}
