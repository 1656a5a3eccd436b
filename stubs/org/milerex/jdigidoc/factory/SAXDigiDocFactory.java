/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc.factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.milerex.jdigidoc.ContainerReader;
import org.milerex.jdigidoc.DigiDocException;
import org.milerex.jdigidoc.SignedDoc;
import org.w3c.dom.Document;

/**
 * Reads a container from a file or a stream.
 */
public class SAXDigiDocFactory implements DigiDocFactory {

	public SignedDoc a(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			SignedDoc sd = a(in);
			sd.containerDir = new File(path).getAbsoluteFile().getParentFile();
			return sd;
		} catch (IOException ex) {
			throw new DigiDocException(10, ex.getMessage(), ex);
		} finally {
			try { if (in != null) in.close(); } catch (IOException ex) {}
		}
	}

	public SignedDoc a(InputStream in) {
		Document d;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			d = f.newDocumentBuilder().parse(in);
		} catch (Exception ex) {
			throw new DigiDocException(75, ex.getMessage(), ex);
		}
		return ContainerReader.read(d);
	}
}
