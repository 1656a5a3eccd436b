/*
 * Holds one key and value with its comment, normalised by INIFile.readComment, and renders them
 * for saving: the comment lines first, then key=value with no line end.
 */
package org.milerex.util;

/**
 * <p>One key=value entry of an .ini section, with an optional comment.</p>
 */
final class IniEntry {
	private INIFile file;
	private String key;
	private String value;
	private String comment;

	public IniEntry(INIFile file, String key, String value, String comment) {
		this.file = file;
		this.key = key;
		this.value = value;
		this.comment = INIFile.readComment(file, comment);
	}

	public final String getValue() {
		return this.value;
	}

	@Override
	public final String toString() {
		String s = this.key + "=" + this.value;
		return (this.comment == null) ? s : INIFile.formatComment(this.file, this.comment) + s;
	}
}
