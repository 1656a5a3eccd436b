/*
 * Keeps one ini section's entries in a map keyed by entry name, whose insertion order decides
 * output order; toString renders the optional comment, the bracketed section header, then each
 * entry on its own CRLF-terminated line. Comment text passes through INIFile's readComment when
 * stored and formatComment when written.
 */
package org.milerex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * <p>A section of an .ini file: an optional comment, the section name
 * and its entries in insertion order.</p>
 */
final class IniSection {
	private INIFile file;
	private String comment;
	private String sectionName;
	private LinkedHashMap entries;

	public IniSection(INIFile file, String sectionName) {
		this.file = file;
		this.sectionName = sectionName;
		this.entries = new LinkedHashMap();
	}
	
	public IniSection(INIFile file, String sectionName, String comment) {
		this.file = file;
		this.sectionName = sectionName;
		this.comment = INIFile.readComment(file, comment);
		this.entries = new LinkedHashMap();
	}
	
	/**
	 * Putting an existing key replaces its entry but keeps its original position, since
	 * LinkedHashMap keeps insertion order on re-insert.
	 */
	public final void putEntry(String key, String newValue, String comment) { 
		this.entries.put(key, new IniEntry(file, key, newValue, comment));
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	public final IniEntry getEntry(String key) {
		IniEntry en = null;
		if(this.entries.containsKey(key)) en = (IniEntry)this.entries.get(key);
		return en;
	}
	
	@Override
	public final String toString()
	{
		final StringBuffer sb = new StringBuffer();
		Set keySetTmp = null;
		Iterator keySetIterator = null;

        // Only the three-argument constructor sets the comment, so sections built with two
        // arguments start straight with the header.
        if (this.comment != null) { sb.append(INIFile.formatComment(this.file, this.comment)); }
        sb.append("[").append(this.sectionName).append("]\r\n");

		if( (keySetTmp = this.entries.keySet()) != null && (keySetIterator = keySetTmp.iterator()) != null)
		{
			for(;keySetIterator.hasNext(); ) {
				Object key = keySetIterator.next();
				IniEntry entry = (IniEntry)this.entries.get(key);
				sb.append(entry.toString()).append("\r\n");
			}
		}
		return sb.toString();
	}
}
