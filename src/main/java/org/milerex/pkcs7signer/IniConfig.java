/*
 * Reads the signer's settings from an INI file through INIFile, with one getter per key across the
 * common, signature_place, signature_policy, ocsp and ca sections, plus a section named by the
 * card type. The constructor checks that the file exists before opening it. Each getter then
 * queries the INIFile on every call. Optional keys yield null, -1, 30 or false when absent.
 * getPkcs7Extension also reads Settings.attached, so it belongs after the command line has been
 * parsed.
 */
package org.milerex.pkcs7signer;

import java.io.File;

import org.milerex.util.INIFile;

/**
 * Settings read from an INI file. A missing file goes to fail code 16 with the path.
 */
public final class IniConfig {
	/**
	 * Assigned once in the constructor; every getter reads through it.
	 */
	private INIFile iniFile;

	/**
	 * Settings.fail ends the process with System.exit, so the INIFile is opened only for a path
	 * that existed at the check. For example, a missing path exits with status 16.
	 */
	public IniConfig(String configFilePath) {
		File configFile = new File(configFilePath);
		if (!configFile.exists()) {
			Settings.fail((short) 16, new String[] { configFilePath });
		}
		this.iniFile = new INIFile(configFilePath);
	}

    public final String getDdocExtension() {
        return this.iniFile.getStringProperty("common", "ddoc_extension");
    }

	/**
	 * The attached flag chooses between the attached and detached extension keys.
	 */
	public final String getPkcs7Extension() {
		// Settings.attached is read on each call, so the result follows whatever the -attached
		// option has set by then. Before Settings.run the field is false, which selects the
		// detached key.
		if (Settings.attached) {
			return this.iniFile.getStringProperty("common", "pkcs7_extension_attached");
		}
		return this.iniFile.getStringProperty("common", "pkcs7_extension_detached");
	}

	/**
	 * Files ending with it are taken as already signed and skipped in a source directory.
	 */
	public final String getSignedExtension() {
		return this.iniFile.getStringProperty("common", "signed_extension");
	}

	public final String getXmlExtension() {
		return this.iniFile.getStringProperty("common", "xml_extension");
	}

	public final String getWindowsSystem32Dir() {
		return this.iniFile.getStringProperty("common", "windows_system32_dir");
	}

	public final String getCardTypes() {
		return this.iniFile.getStringProperty("common", "card_types");
	}

	/**
	 * The card type is used as the section name, so type X reads card_pkcs11_dll from section [X].
	 */
	public final String getCardPkcs11Dll(String cardType) {
		return this.iniFile.getStringProperty(cardType, "card_pkcs11_dll");
	}

	public final String getTsaUrl() {
		return this.iniFile.getStringProperty("common", "tsa_url");
	}

	public final int getTsaTimeout() {
		return this.iniFile.getIntegerProperty("common", "tsa_timeout");
	}

	/**
	 * Yields null when the key is absent. The key is read twice, once for the check and once for
	 * the value, and the other optional string getters below follow the same pattern.
	 */
	public final String getCountry() {
		if (this.iniFile.getStringProperty("signature_place", "country") != null) {
			return this.iniFile.getStringProperty("signature_place", "country");
		}
		return null;
	}

	public final String getState() {
		if (this.iniFile.getStringProperty("signature_place", "state") != null) {
			return this.iniFile.getStringProperty("signature_place", "state");
		}
		return null;
	}

	public final String getCity() {
		if (this.iniFile.getStringProperty("signature_place", "city") != null) {
			return this.iniFile.getStringProperty("signature_place", "city");
		}
		return null;
	}

	/**
	 * Returns -1 when the postal code is absent.
	 */
	public final int getPostalCode() {
		// An absent key and a configured postal code of -1 both return -1, so callers cannot tell
		// the two apart.
		if (this.iniFile.getIntegerProperty("signature_place", "postal_code") != null) {
			return this.iniFile.getIntegerProperty("signature_place", "postal_code");
		}
		return -1;
	}

	public final String getPolicy() {
		if (this.iniFile.getStringProperty("signature_policy", "policy") != null) {
			return this.iniFile.getStringProperty("signature_policy", "policy");
		}
		return null;
	}

	public final String getRole() {
		if (this.iniFile.getStringProperty("signature_policy", "role") != null) {
			return this.iniFile.getStringProperty("signature_policy", "role");
		}
		return null;
	}

	/**
	 * Returns false when the key is absent.
	 */
	public final boolean isOcspAia() {
		// The null check comes first, so booleanValue is called only on a present value; an
		// explicit false also gives false.
		if ((this.iniFile.getBooleanProperty("ocsp", "ocsp_aia") != null) && (this.iniFile.getBooleanProperty("ocsp", "ocsp_aia").booleanValue())) {
			return true;
		}
		return false;
	}

	public final String getOcspAddress() {
		if (this.iniFile.getStringProperty("ocsp", "ocsp_address") != null) {
			return this.iniFile.getStringProperty("ocsp", "ocsp_address");
		}
		return null;
	}

	/**
	 * Defaults to 30 when absent.
	 */
	public final int getOcspTimeout() {
		if (this.iniFile.getIntegerProperty("ocsp", "ocsp_timeout") != null) {
			return this.iniFile.getIntegerProperty("ocsp", "ocsp_timeout");
		}
		return 30;
	}

	public final String getCertIssuerFileName() {
		if (this.iniFile.getStringProperty("ca", "signature_cert_issuer_file_name") != null) {
			return this.iniFile.getStringProperty("ca", "signature_cert_issuer_file_name");
		}
		return null;
	}

	/**
	 * Only "yes", in any case, gives true; never returns null.
	 */
	public final Boolean isSignQuickFix() {
		// Example: yes or YES gives true, while true, 1 or an absent key give false.
		String s = this.iniFile.getStringProperty("common", "signquickfix");
		if ((s != null) && (s.equalsIgnoreCase("yes"))) {
			return Boolean.valueOf(true);
		}
		return Boolean.valueOf(false);
	}
}
