/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc.factory;

import org.milerex.jdigidoc.SignedDoc;

/**
 * Reads a container.
 */
public interface DigiDocFactory {
	SignedDoc a(String path);
}
