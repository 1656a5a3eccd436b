/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A signed file: "EMBEDDED_BASE64" carries the content, "DETATCHED" only name, size and SHA-1
 * digest of a file beside the container.
 */
public class DataFile {
	String id;
	String fileName;
	String mimeType;
	String contentType;
	long size;
	byte[] digest;
	byte[] content;

	DataFile() {
	}

	DataFile(String id, File file, String mimeType, String contentType) {
		byte[] bytes = read(file);
		this.id = id;
		this.mimeType = mimeType;
		this.contentType = contentType;
		this.size = bytes.length;
		this.digest = SignedDoc.sha1(bytes);
		if (isEmbedded()) {
			this.fileName = file.getName();
			this.content = bytes;
		} else {
			this.fileName = file.getAbsolutePath();
		}
	}

	boolean isEmbedded() {
		return !"DETATCHED".equals(this.contentType);
	}

	static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException ex) {
			throw new DigiDocException(10, "Could not read " + file, ex);
		}
	}

	/**
	 * The digest of the content now: embedded, or the detached file (where it was signed, or
	 * beside the container).
	 */
	byte[] currentDigest(File containerDir) {
		if (isEmbedded()) return SignedDoc.sha1(this.content);
		File f = new File(this.fileName);
		if (!f.exists()) f = new File(containerDir, f.getName());
		return SignedDoc.sha1(read(f));
	}

	Element toXml(Document d) {
		Element e = SignedDoc.element(d, "DataFile", null);
		e.setAttribute("ContentType", this.contentType);
		e.setAttribute("Filename", this.fileName);
		e.setAttribute("Id", this.id);
		e.setAttribute("MimeType", this.mimeType);
		e.setAttribute("Size", Long.toString(this.size));
		if (isEmbedded()) {
			e.setTextContent(Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(this.content));
		} else {
			e.setAttribute("DigestType", "sha1");
			e.setAttribute("DigestValue", Base64.getEncoder().encodeToString(this.digest));
		}
		return e;
	}

	static DataFile parse(Element e) {
		DataFile df = new DataFile();
		df.id = e.getAttribute("Id");
		df.fileName = e.getAttribute("Filename");
		df.mimeType = e.getAttribute("MimeType");
		df.contentType = e.getAttribute("ContentType");
		df.size = Long.parseLong(e.getAttribute("Size"));
		if (df.isEmbedded()) {
			df.content = Base64.getMimeDecoder().decode(e.getTextContent());
			df.digest = SignedDoc.sha1(df.content);
		} else {
			df.digest = Base64.getDecoder().decode(e.getAttribute("DigestValue"));
		}
		return df;
	}
}
