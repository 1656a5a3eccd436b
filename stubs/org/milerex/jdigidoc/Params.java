/*
 * Stand-in for the DDOC (DIGIDOC-XML 1.1) library org.milerex.jdigidoc, which no registry serves.
 * Written from its callers in this program; only the members they call, under the names they use.
 */
package org.milerex.jdigidoc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.milerex.jdigidoc.factory.DigiDocFactory;
import org.milerex.jdigidoc.factory.NotaryFactory;
import org.milerex.jdigidoc.factory.SAXDigiDocFactory;

/**
 * The library's configuration (digidoc.ini). A missing file gives an empty configuration.
 */
public class Params {
	public final Config config;

	public Params(String iniPath) {
		this.config = new Config(iniPath);
	}

	public DigiDocFactory m() {
		return new SAXDigiDocFactory();
	}

	/**
	 * The OCSP client of [ocsp]: responder_url, ca_cert, responder_cert.
	 */
	public NotaryFactory getNotaryFactory() {
		String ca = this.config.getValue("ocsp", "ca_cert");
		String responder = this.config.getValue("ocsp", "responder_cert");
		return new NotaryFactory(this.config.getValue("ocsp", "responder_url"),
				ca == null ? null : SignedDoc.readCertificate(ca),
				responder == null ? null : SignedDoc.readCertificate(responder));
	}

	public static final class Config {
		private HashMap<String, String> values = new HashMap<String, String>();

		Config(String path) {
			if (!new File(path).exists()) return;
			try {
				String section = "";
				for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
					line = line.trim();
					if (line.startsWith("[") && line.endsWith("]")) {
						section = line.substring(1, line.length() - 1).trim();
					} else if (!line.startsWith(";") && !line.startsWith("#") && line.indexOf('=') > 0) {
						int eq = line.indexOf('=');
						this.values.put(section + "/" + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
					}
				}
			} catch (IOException e) {
				throw new DigiDocException(67, e.getMessage(), e);
			}
		}

		public String getValue(String section, String key) {
			return this.values.get(section + "/" + key);
		}
	}
}
