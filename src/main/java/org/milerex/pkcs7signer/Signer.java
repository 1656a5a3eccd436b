/*
 * Runs one signing session from the command line and ends the process with System.exit(0) after
 * its finally block. It parses the arguments and, unless the Windows certificate store was
 * requested, waits for a card slot. It then makes sure the per-user INI file names a certificate
 * and gets a PIN from a dialog or from the cached value. Signing credentials are loaded either
 * from the Windows-MY keystore or through a SunPKCS11 provider built for the card's library and
 * slot. After an optional CRL or OCSP revocation check, it hands a single file, a file list or a
 * source directory to the PDF, DDOC, PKCS#7 or XAdES signer, then turns the static counters into a
 * summary and exit codes. Much of the coordination runs through static fields of Settings,
 * PinDialog, CertificateChooserDialog, TokenScanner and ProgressListener.current, so the order of
 * steps in main matters.
 */
package org.milerex.pkcs7signer;

import iaik.pkcs.pkcs11.TokenException;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.milerex.progress.CertificateChooserDialog;
import org.milerex.progress.PinDialog;
import org.milerex.progress.ProgressListener;
import org.milerex.util.CrlReason;
import org.milerex.util.FlagValue;
import org.milerex.util.INIFile;
import org.milerex.util.SignerUtil;
import org.milerex.util.TripleDesCipher;

/**
 * Every member is static, so the class holds the state of exactly one run per JVM; the counters
 * and config are shared by all methods without being passed around.
 */
public class Signer {

    /**
     * Assigned from params.ini near the start of main; collectCardCertificates and the signing
     * branches read card types, PKCS#11 library names, output extensions and the quick-fix flag
     * from it, so it must be set before they run.
     */
    public static IniConfig config; 
    
    /**
     * Run tallies used only for the final summary and exit codes. At the end filesToSign is
     * compared against filesOpened and against signedCount plus alreadySigned.
     */
    private static int filesToSign = 0;
    private static int filesOpened = 0;
    private static int alreadySigned = 0;
    private static int signedCount = 0;
    private static int verifiedCount = 0;
    private static int archivedCount = 0;
    
    /**
     * Marker value used in two places: it fills the string fields of CertificateInfo for store
     * certificates, and when it is read back as the pkcs11_dll entry of the user INI it switches
     * the run to Windows-store mode.
     */
    private static String mscapiProvider = "MSCAPI";

    
    /**
     * Plain accessor; nothing in this class changes the counters except the public setters below.
     */
    public static int getFilesToSign() {
        return filesToSign;
    }

 
    public static int getFilesOpened() {
        return filesOpened;
    }


    public static int getAlreadySigned() {
        return alreadySigned;
    }


    public static int getSignedCount() {
        return signedCount;
    }
    

    public static int getVerifiedCount() {
        return verifiedCount;
    }


    public static int getArchivedCount() {
        return archivedCount;
    }
    

    /**
     * Nothing in this class calls these setters; main reads the counters only after every signing
     * branch has returned.
     */
    public static void setFilesToSign(int filesToSign) {
        Signer.filesToSign = filesToSign;
    }


    public static void setFilesOpened(int filesOpened) {
        Signer.filesOpened = filesOpened;
    }


    public static void setAlreadySigned(int alreadySigned) {
        Signer.alreadySigned = alreadySigned;
    }


    public static void setSignedCount(int signedCount) {
        Signer.signedCount = signedCount;
    }


    public static void setVerifiedCount(int verifiedCount) {
        Signer.verifiedCount = verifiedCount;
    }


    public static void setArchivedCount(int archivedCount) {
        Signer.archivedCount = archivedCount;
    }

    
    /**
     * Rescans the readers until CardReaderScanner reports an enabled slot, then returns. If the
     * scan finds no slots at all, code 17 is raised before the enabled check. Otherwise the user
     * is asked to insert the card, and each confirmation triggers another scan; declining the
     * prompt leaves the loop and raises code 18.
     */
    private static void waitForCardSlot() {

        FlagValue fv;
        boolean confirm;
        do {
            fv = CardReaderScanner.scanReaders();
            Settings.debugLog("Number of slots : " + fv.getCount());
            if (fv.getCount() == 0) {
                Settings.fail((short) 17);
            }
            if (fv.getEnabled()) {
                return;
            }
            confirm = Settings.confirm(
                    "Информация",
                    "Моля, поставете Вашата смарт карта в карточетеца и натиснете бутона \"OK\"");
        } while (confirm); 
        Settings.fail((short) 18);

    }
 
    
    /**
     * Builds the list of signing certificates found on every configured card type. Each type name
     * from the config is mapped to its PKCS#11 library through findDll; types whose library is not
     * found add nothing and are skipped without an error. For the others, every CertificateInfo
     * returned by TokenScanner.listCards is appended in order, so certificates from several card
     * types end up in one list. A progress window appears only outside batch mode and is
     * registered as ProgressListener.current while scanning.
     */
    private static LinkedList collectCardCertificates() throws IOException, TokenException, CertificateException {
        
        LinkedList certsList = new LinkedList();
        CertificateInfo ci;
        LinkedList sc = null;
        ProgressListener progressWindow = null;
        String cardTypes = Signer.config.getCardTypes();
        try {
            if (!Settings.batch) {
                progressWindow = new ProgressListener(
                        "Сканиране на смарт карти, моля изчакайте ...", "Начало");
                ProgressListener.current = progressWindow;
                progressWindow.setVisible(true);
            }
            for (String card : SignerUtil.splitList(cardTypes)) {
                if (progressWindow != null) {
                    progressWindow.setStatus(card + " : Начало");
                }
                SignerUtil.log("Card in params.ini : " + card, 1);
                if (Settings.verbose) {
                    System.out.println("[DEBUG] Card in params.ini : " + card);
                }
                String dll = Signer.config.getCardPkcs11Dll(card);
                OperationResult or = SignerUtil.findDll(dll);
                if (or.getSuccess()) {
                    // findDll returns the resolved library location in its message, and that
                    // location, not the configured name, is what gets passed to listCards.
                    dll = or.getMessage();
                    sc = TokenScanner.listCards(card, dll, progressWindow);
                    // A null result from listCards means the card type yielded nothing, so it adds
                    // no entries.
                    if (sc != null) {
                        for (Object c2 : sc) {
                            ci = (CertificateInfo) c2;
                            certsList.add(ci);
                        }
                    }
                }
            }
        }
        finally {
            // Runs even when listCards throws, so the progress window is never left on screen and
            // ProgressListener.current does not keep pointing at a disposed window.
            if (progressWindow != null) {
                ProgressListener.current = null;
                progressWindow.dispose();
            }
        }
        return certsList;
    }
      
    
    /**
     * Reads the current user's personal certificate store through the Windows-MY keystore type.
     * Only end-entity certificates that are within their validity period and carry the
     * digital-signature key usage are kept, with duplicates dropped. A KeyStoreException or
     * NoSuchAlgorithmException is logged and whatever was collected so far is returned, possibly
     * an empty list, instead of an error.
     */
    private static LinkedList loadWindowsCertificates() throws IOException, CertificateException {
        
        LinkedList certsList = new LinkedList();
        CertificateInfo ci;
        String alias;
        X509Certificate cert;
        ProgressListener progressWindow = null;
        KeyStore ks = null;
        try {
            if (!Settings.batch) {
                progressWindow = new ProgressListener(
                        "Зареждане на сертификатите от MS CertStore, моля изчакайте ...", 
                        "Зареждане на Сертификатите");
                ProgressListener.current = progressWindow;
                progressWindow.setVisible(true);
            }
            ks = KeyStore.getInstance("Windows-MY");
            // The Windows-MY keystore reads directly from the system store, so it is loaded with
            // no stream and no password.
            ks.load(null, null);
            // Now list certificates
            Enumeration aliases = ks.aliases();
            while(aliases.hasMoreElements()) {
                alias = (String)aliases.nextElement();
                cert = (X509Certificate)ks.getCertificate(alias);
                // getBasicConstraints returns -1 for certificates that are not CAs, so this test
                // skips CA certificates in the store.
                if (cert.getBasicConstraints() < 0) {
                    if (SignerUtil.isWithinValidity(cert)) {
                        if (SignerUtil.hasDigitalSignature(cert)) {
                            ci = new CertificateInfo(cert, mscapiProvider, 
                                    mscapiProvider, -1, mscapiProvider);
                            // Two entries count as the same certificate when issuer, serial number
                            // and expiry all match. For example, one certificate listed under two
                            // aliases is added only once, under the first alias seen.
                            boolean found = false;
                            for (Object c2 : certsList) {
                                CertificateInfo ci2 = (CertificateInfo) c2;
                                if (ci2.getIssuer().equals(ci.getIssuer()) && 
                                        (ci2.getSerialNumber() == ci.getSerialNumber()) &&
                                        (ci2.getValidTo() == ci.getValidTo())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                certsList.add(ci);
                            }
                        }
                    }
                }
            }
        }
        catch (KeyStoreException kse) {
            SignerUtil.log(kse.toString(), -1);
        }
        catch (NoSuchAlgorithmException nsa) {
            SignerUtil.log(nsa.toString(), -1);
        }
        finally {
            if (progressWindow != null) {
                ProgressListener.current = null;
                progressWindow.dispose();
            }
        }
        return certsList;
    }
    
    
    /**
     * Shows the modal chooser over the given list and returns the chosen certificate, or null when
     * the dialog closes without a selection. In verbose mode it also prints the list numbered from
     * 1, with the serial number, expiry as dd/MM/yyyy and the subject with every "CN=" removed.
     */
    private static CertificateInfo chooseCertificate(LinkedList certsList) {

        CertificateChooserDialog chooser = new CertificateChooserDialog(certsList);
        CertificateInfo selectedCert = null;
        int count = 0;
        if (Settings.verbose) {
            count = 1;
            System.out.println("[DEBUG] Моля, изберете сертификат за електронно подписване:");
            for (Object c : certsList) {
                CertificateInfo cert = (CertificateInfo) c;
                System.out.print(Integer.toString(count) + ". ");
                System.out.println("[DEBUG] [ " + cert.getSerialNumber() + " - " +
                        (new SimpleDateFormat("dd/MM/yyyy")).format(cert.getValidTo()) + 
                        " ] " + cert.getSubject().replaceAll("CN=", "").trim());
                count++;
            }
        }
        // Resetting to -1 before display means that closing or cancelling the dialog without a
        // choice reads back as a negative index and yields null.
        chooser.setSelectedIndex(-1);
        chooser.setModal(true);
        chooser.setVisible(true);
        if (chooser.getSelectedIndex() >= 0) {
            // The index is logged plus one so it matches the 1-based numbering of the verbose
            // listing; index 0 is logged as 1.
            SignerUtil.log("selected certificate number : " + 
                    (chooser.getSelectedIndex() + 1), 1);
            if (Settings.verbose) {
                System.out.println("[DEBUG] selected certificate number : " + 
                        (chooser.getSelectedIndex() + 1));
            }
            selectedCert = chooser.getSelectedCertificate();
        }
        return selectedCert;
        
    }
    
    
    /**
     * Picks the certificate source by the current Settings.mscapi flag, lets the user choose one,
     * and writes the choice to Settings.userIniFile through CertificateCacheWriter. When the user
     * cancels, the INI is left as it was. In reselect mode the cancel raises code 21 instead of
     * returning.
     */
    private static void selectAndSaveCertificate() 
                    throws IOException, CertificateException, TokenException {
           
        LinkedList certsList;
        CertificateInfo selectedCert = null;
        CertificateCacheWriter cc = new CertificateCacheWriter(Settings.userIniFile);
        // TokenScanner.usedSlotIds is replaced with an empty list before each scan so values from
        // an earlier scan in the same run do not carry over.
        TokenScanner.usedSlotIds = new LinkedList();
        if (!Settings.mscapi) {
            certsList = collectCardCertificates();
        }
        else {
            certsList = loadWindowsCertificates();
        }
        if ((selectedCert = chooseCertificate(certsList)) == null) {
            // user canceled operation by pressing Cancel in the dialog window
            if (CertificateChooserDialog.reselect) {
                // in reselect mode a Cancel in the dialog window aborts the program
                Settings.fail((short) 21);
            }
            return;
        }
        cc.writeCertificateData(selectedCert);
        
    }
    
    
    /**
     * Program entry point. Every checked failure ends in a Settings.fail code, and the finally
     * block always unregisters the signing provider and closes the progress window.
     */
    public static void main(String[] args) {

        Provider signProvider = null;
        ProgressListener progressWindow = null;
        LinkedList<String> fl;
        SigningCredentials sc;
        // Declared outside the try so the ProviderException handler can show the exact provider
        // configuration text that failed to parse.
        String sunProviderConfig = null;
        // Stays -1 in Windows-store mode, and every quick-fix token presence check below is
        // skipped while it is negative.
        long slotNumber = -1;
        // Applied before anything can open a dialog, so every window in the run uses the same look
        // and feel.
        SignerUtil.applyLiquidLookAndFeel();
        try {
            SignerUtil.log("-------------------------------------------------------", 1);
            SignerUtil.log("B-TrustSigner START", 1);
            // Loaded before the arguments are processed so Signer.config is ready for every later
            // step, including the helper methods above.
            Signer.config = new IniConfig("params.ini");
            File f = null;
            String c = "";
            // With no arguments the help text is shown and code 19 is raised.
            if (args.length == 0) {
                Settings.showHelp();
                Settings.fail((short) 19);
            }
            Settings.run(args);
            // The users directory under the working directory is created if missing, and a failed
            // mkdir raises code 29 with the absolute path.
            f = new File("." + File.separator + "users");
            if (!f.exists()) {
                if (!f.mkdir()) {
                    Settings.fail((short) 29, new String[]{f.getAbsolutePath()});
                }
            }
            // mscapiRequested records what the arguments asked for, while Settings.mscapi is
            // recomputed from the saved certificate on each pass of the loop below. The card-slot
            // wait depends only on the request.
            if (!Settings.mscapiRequested) {
                waitForCardSlot();
            }
            // This instance is used only for the quick-fix token presence checks in the signing
            // loops.
            TokenScanner tsc = new TokenScanner();
            f = new File(Settings.userIniFile);
            // With no user INI yet there is nothing to fall back on, so the first selection runs
            // in reselect mode, where Cancel aborts with code 21.
            if (!f.exists()) {
                CertificateChooserDialog.reselect = true;
                selectAndSaveCertificate();
            }
            // Repeats until a PIN is settled. Each pass re-reads the user INI, restores the
            // certificate fields into PinDialog's static fields and then either takes the cached
            // PIN in batch mode or asks through the dialog. A dialog result of 1 triggers a new
            // certificate selection and another pass; 2 accepts; any other value raises code 22.
            while (true) {
                INIFile inif = new INIFile(f.getAbsolutePath());
                c = inif.getStringProperty("Certificate data", "pkcs11_dll");
                // Taking the mode from the saved certificate means a store certificate saved in
                // the INI switches the run to store mode even when it was not requested, and vice
                // versa.
                Settings.mscapi = c.equals(mscapiProvider);
                // Reset on each pass. If the new PinDialog has already set a non-zero value right
                // after construction, the modal display is skipped and that value is acted on
                // directly.
                PinDialog.result = 0;
                try {
                    PinDialog.serialNumber = inif.getIntegerProperty("Certificate data", "serial_number");
                    PinDialog.issuer = inif.getStringProperty("Certificate data", "issuer").trim();
                    PinDialog.validTo = inif.getLongProperty("Certificate data", "valid_to_long");
                    PinDialog.subject = inif.getStringProperty("Certificate data", "subject").trim();
                    PinDialog.pinCache = TripleDesCipher.decrypt(inif.getStringProperty("Certificate data", "pincache").trim());
                }
                catch (NullPointerException ex) {
                    Settings.showWarning(
                            "Грешка при зареждане на потребителската конфигурация от :\n"
                            + inif.toString() + "\n");
                    CertificateChooserDialog.reselect = true;
                    Settings.mscapi = Settings.mscapiRequested;
                    selectAndSaveCertificate();
                    continue;
                }
                if (Settings.batch) {
                    // Batch mode never shows the dialog; the decrypted cache becomes the PIN as it
                    // is.
                    PinDialog.pin = PinDialog.pinCache.toCharArray();
                    break;
                }
                PinDialog pinDialog = new PinDialog();
                if (PinDialog.result == 0) {
                    pinDialog.setModal(true);
                    pinDialog.setVisible(true);
                }
                if (PinDialog.result == 1) {
                    // Outside reselect mode a Cancel in the chooser just returns, so the loop
                    // re-reads the unchanged INI and shows the PIN dialog again.
                    CertificateChooserDialog.reselect = false;
                    pinDialog.dispose();
                    Settings.mscapi = Settings.mscapiRequested;
                    selectAndSaveCertificate();
                }
                else {
                    if (PinDialog.result != 2) {
                        Settings.fail((short) 22);
                    }
                    break;
                }
            }

            // The INI is read again after the loop because a reselection may have rewritten it
            // during the loop.
            char[] pin = PinDialog.pin;
            INIFile inif = new INIFile(f.getAbsolutePath());
            String cardType = inif.getStringProperty("Certificate data", "card_type");
            String cardSerial = inif.getStringProperty("Certificate data", "card_serial");
            String dllValue = inif.getStringProperty("Certificate data", "pkcs11_dll");
            int serialNumValue = inif.getIntegerProperty("Certificate data", "serial_number");
            String issuerValue = inif.getStringProperty("Certificate data", "issuer");
            String validToS = inif.getStringProperty("Certificate data", "valid_to");
            long validToL = inif.getLongProperty("Certificate data", "valid_to_long");
            // Store branch: the progress window title depends only on whether SDX post-processing
            // is active, and the key is located by serial number, issuer and expiry. The signing
            // provider is whatever the returned credentials report.
            if (Settings.mscapi) {
                if (!Settings.batch) {
                    if (Settings.postProcess && 
                        Settings.postProcessName.equalsIgnoreCase("SDX")) {
                        progressWindow = new ProgressListener(
                                "Зареждане на сертификат, моля изчакайте ...",
                                "Зареждане на частен и публичен ключ");
                        ProgressListener.current = progressWindow;
                        progressWindow.setVisible(true);
                    } else {
                        progressWindow = new ProgressListener(
                                "Подписване, моля изчакайте ...",
                                "Зареждане на частен и публичен ключ");
                        ProgressListener.current = progressWindow;
                        progressWindow.setVisible(true);
                    }
                }
                sc = TokenScanner.findWindowsKey(serialNumValue,
                                                 issuerValue,
                                                 validToL);
                signProvider = sc.getProvider();
            }
            else {
                if (!Settings.batch) {
                    if (Settings.postProcess && 
                        Settings.postProcessName.equalsIgnoreCase("SDX")) {
                        progressWindow = new ProgressListener(
                                "Зареждане на сертификат, моля изчакайте ...", 
                                "Търсене на смарт карта <" + cardType +
                                ">, сериен номер " + cardSerial);
                        ProgressListener.current = progressWindow;
                        progressWindow.setVisible(true);
                    } else {
                        progressWindow = new ProgressListener(
                                "Подписване, моля изчакайте ...",
                                "Търсене на смарт карта <" + cardType +
                                ">, сериен номер " + cardSerial);
                        ProgressListener.current = progressWindow;
                        progressWindow.setVisible(true);
                    }
                }

                // An explicit slot from the settings takes precedence; otherwise the slot is
                // looked up from the library and the card serial saved in the INI.
                if (Settings.slotNumber != -1) {
                    slotNumber =  Settings.slotNumber;
                } else {
                    slotNumber = TokenScanner.findSlotId(dllValue, cardSerial);
                }
                if (progressWindow != null) {
                    progressWindow.setStatus(
                        "Зареждане на данни от смарт карта <" +
                        cardType + ">, слот " + slotNumber);
                }
                SignerUtil.log("Loading data from smart card " +
                               cardType + ", slot number " + slotNumber, 1);
                if (Settings.verbose) {
                    System.out.println("[DEBUG] Smart Card Serial number: " + 
                            cardSerial +
                            ", Certificate Serial number: " +
                            serialNumValue + 
                            ", Issuer: " + issuerValue + 
                            ", Valid to: " + validToS);
                }
                // Inline SunPKCS11 configuration; for example, library "x.dll" and slot 2 give the
                // three lines name=SmartCard, library=x.dll and slot=2.
                sunProviderConfig = "name=SmartCard\n" +
                "library=" + dllValue + "\n" + "slot=" + slotNumber;
                
                // The "--" prefix makes SunPKCS11's configure treat the argument as configuration
                // text rather than a file name. configure returns a new provider instance, which
                // must then be registered.
                signProvider = Security.getProvider("SunPKCS11").configure("--" + sunProviderConfig);
                // The provider must be registered for the JCA key lookup in findCertificateKey to
                // reach the card. The finally block removes it again by name.
                Security.addProvider(signProvider);
                sc = TokenScanner.findCertificateKey(pin,
                                                     serialNumValue,
                                                     issuerValue,
                                                     validToL,
                                                     inif);
                // With the quick-fix option, the credentials are loaded again through
                // loadSigningCertificate. When the resulting provider is named SunJSSE, the
                // SunPKCS11 provider is removed at once rather than only in the finally block.
                if (Signer.config.isSignQuickFix()) {
                    sc = TokenScanner.loadSigningCertificate(
                            dllValue, slotNumber, cardSerial, sc, pin);
                    if (sc.getProvider() != null && sc.getProvider().getName().equalsIgnoreCase("SunJSSE")) {
                        Security.removeProvider(signProvider.getName());
                    }
                }
            }
            // Whichever branch ran, credentials without a private key raise code 31.
            if (sc.getPrivateKey() == null) {
                Settings.fail((short) 31);
            }
            // The PIN is cached only for card credentials, only when caching is enabled and only
            // after a private key was obtained. It is stored encrypted with TripleDesCipher in the
            // same INI it was read from.
            if (Settings.pinCache && sc != null && sc.getPrivateKey() != null && !Settings.mscapi) {
                inif.setProperty("Certificate data", "pincache", 
                        TripleDesCipher.encrypt(new String(pin)), null);
                inif.save();
            }
            
            // Revocation checking is optional. "crl" and "ocsp" are matched case-insensitively,
            // and any other value skips the check entirely.
            if (Settings.certCheckMethod != null) {
                
                if (Settings.certCheckMethod.equalsIgnoreCase("crl")) {
                    
                    if (progressWindow != null) {
                        progressWindow.setStatus("CRL проверка");
                    }
                    X509Certificate cert = sc.getCertificate();
                    int r = CrlChecker.checkCertificate(cert);
                    // Negative results are problems with obtaining or validating the CRL. Values
                    // from 0 to 6, 9 and 10 are revocation reasons, whose name comes from
                    // CrlReason for the warning. Each of these cases shows a warning and raises
                    // code 10.
                    switch (r) {
                        case -7 :
                            Settings.showWarning("CRL файлът е извън времето си на валидност");
                            Settings.fail((short) 10);
                            break;
                        case -6 :
                            Settings.showWarning("CRL файлът не може да бъде открит");
                            Settings.fail((short) 10);
                            break;
                        case -5 :
                            Settings.showWarning("Подписът на CRL не може да бъде верифициран");
                            Settings.fail((short) 10);
                            break;
                        case -4 :
                            Settings.showWarning("Не може да бъде открит CA сертификатът " + 
                                    "за този CRL");
                            Settings.fail((short) 10);
                            break;
                        case -3 :
                            Settings.showWarning("CRL файлът не може да бъде генериран");
                            Settings.fail((short) 10);
                            break;
                        case -2 :
                            Settings.showWarning("Сертификатът не съдържа информация (URL) за CRL");
                            Settings.fail((short) 10);
                            break;
                        case -1 :
                            Settings.showWarning("CRL файлът не може да бъде достъпен (грешка по време на download)");
                            Settings.fail((short) 10);
                            break;
                        case 0 :
                            Settings.showWarning("Сертификатът е прекратен (revoked) " +
                                    "с причина за прекратяване : " + CrlReason.reasonName(r));
                            Settings.fail((short) 10);
                            break;
                        case 1 :
                            Settings.showWarning("Сертификатът е прекратен (revoked) " +
                                    "с причина за прекратяване : " + CrlReason.reasonName(r));
                            Settings.fail((short) 10);
                            break;                            
                        case 2 :
                            Settings.showWarning("Сертификатът е прекратен (revoked) " +
                                    "с причина за прекратяване : " + CrlReason.reasonName(r));
                            Settings.fail((short) 10);
                            break;                            
                        case 3 :
                            Settings.showWarning("Сертификатът е прекратен (revoked) " +
                                    "с причина за прекратяване : " + CrlReason.reasonName(r));
                            Settings.fail((short) 10);
                            break;                            
                        case 4 :
                            Settings.showWarning("Сертификатът е прекратен (revoked) " +
                                    "с причина за прекратяване : " + CrlReason.reasonName(r));
                            Settings.fail((short) 10);
                            break;                            
                        case 5 :
                            Settings.showWarning("Сертификатът е прекратен (revoked) " +
                                    "с причина за прекратяване : " + CrlReason.reasonName(r));
                            Settings.fail((short) 10);
                            break;                            
                        case 6 :
                            Settings.showWarning("Сертификатът е прекратен (revoked) " +
                                    "с причина за прекратяване : " + CrlReason.reasonName(r));
                            Settings.fail((short) 10);
                            break;                            
                        case 9 :
                            Settings.showWarning("Сертификатът е прекратен (revoked) " +
                                    "с причина за прекратяване : " + CrlReason.reasonName(r));
                            Settings.fail((short) 10);
                            break;                            
                        case 10 :
                            Settings.showWarning("Сертификатът е прекратен (revoked) " +
                                    "с причина за прекратяване : " + CrlReason.reasonName(r));
                            Settings.fail((short) 10);
                            break;                            
                        // 100 is the only value logged as not revoked.
                        case 100 :
                            SignerUtil.logDebug("This certificate is not revoked", 1);
                            break;
                        // Values with no case of their own, such as 7 or 8, fall through silently
                        // and signing continues.
                        default :
                            break;
                    }
                    
                } else if (Settings.certCheckMethod.equalsIgnoreCase("ocsp")) {
                    
                    if (progressWindow != null) {
                        progressWindow.setStatus("OCSP проверка");
                    }
                    X509Certificate cert = sc.getCertificate();
                    String r = OcspChecker.checkCertificate(cert);
                    // Any OCSP answer other than "GOOD", in any letter case, is shown to the user
                    // as it is and raises code 10.
                    if (r.equalsIgnoreCase("GOOD")) {
                        SignerUtil.logDebug("THIS CERTIFICATE IS NOT REVOKED", 1);
                    } else {
                        Settings.showWarning(r);
                        Settings.fail((short) 10);
                    }
                }
            }
            
            // A single input file goes to the first format that applies, in the order pdf, ddoc,
            // pkcs7, xml. The pdf branch also requires a .pdf name, so with both pdf and pkcs7
            // set, "a.txt" is signed as PKCS#7. If no flag matches, nothing is signed.
            if (Settings.file != null) {
                if (Settings.pdf && Settings.file.endsWith(".pdf")) {
                    if (Settings.addSignature) {
                        PdfSigner.oversign(Settings.file, Settings.dstDir, sc, progressWindow);
                    } else {
                        PdfSigner.signFile(Settings.file, Settings.dstDir, sc, progressWindow);
                    }
                } else if (Settings.ddoc) {
                    if (Settings.addSignature) {
                        FileSigner.overSignFile(Settings.file, Settings.dstDir, 
                                    Settings.ddocFile, Signer.config.getDdocExtension(), sc, progressWindow);
                    } else {
                        FileSigner.signFile(Settings.file, Settings.dstDir, 
                                    Settings.ddocFile, Signer.config.getDdocExtension(), sc, progressWindow);
                    }
                } else if (Settings.pkcs7) {
                    if (Settings.addSignature) {
                        PkcsSigner.overSignFile(Settings.file, Settings.dstDir, 
                                            Signer.config.getPkcs7Extension(), sc, signProvider, progressWindow);
                    } else {
                        PkcsSigner.signFile(Settings.file, Settings.dstDir, 
                                                   Signer.config.getPkcs7Extension(), sc, signProvider, progressWindow);
                    }
                } else if (Settings.xml) {
                    if (Settings.addSignature) {
                        XadesSigner.overSignFile(Settings.file, Settings.dstDir, Signer.config.getXmlExtension(), 
                                             sc, progressWindow);
                    } else {
                        XadesSigner.signFile(Settings.file, Settings.dstDir, Signer.config.getXmlExtension(), 
                                             sc, progressWindow);
                    }
                }
            }
            // Each non-empty line of the list file names one input. When a DDOC container name is
            // given, the per-file loop breaks on its first pass and the whole list is signed into
            // that one container after the loop.
            if (Settings.fileList != null) {
                fl = SignerUtil.readNonEmptyLines(Settings.fileList);
                for (String f1 : fl) {
                    if (Settings.ddoc && (Settings.ddocFile != null)) {
                        break;
                    }
                    // The token presence check runs only when a card slot was resolved, which
                    // excludes store mode. If the token is gone, the credentials are dropped and
                    // null is passed to every later signer call.
                    if (Signer.config.isSignQuickFix()) {
                        // drop the credentials when the token is no longer present
                        boolean b = slotNumber >= 0;
                        if (b) {
                            b = tsc.isTokenPresent(dllValue, slotNumber, cardSerial, 5);
                            if (b == false) {
                                sc = null;
                            }
                        }
                    }
                    // Same format precedence as the single-file case, except that DDOC here
                    // applies only when no container name is set. With a container name, that case
                    // is handled after the loop.
                    if (Settings.pdf && f1.endsWith(".pdf")) {
                        if (Settings.addSignature) {
                            PdfSigner.oversign(f1, Settings.dstDir, sc, progressWindow);
                        } else {
                            PdfSigner.signFile(f1, Settings.dstDir, sc, progressWindow);
                        }
                    } else if (Settings.ddoc && (Settings.ddocFile == null)) {
                        if (Settings.addSignature) {
                            FileSigner.overSignFile(f1, Settings.dstDir, 
                                     Settings.ddocFile, Signer.config.getDdocExtension(), sc, progressWindow);
                        } else {
                            FileSigner.signFile(f1, Settings.dstDir, 
                                     Settings.ddocFile, Signer.config.getDdocExtension(), sc, progressWindow);
                        }
                    } else if (Settings.pkcs7) {
                        if (Settings.addSignature) {
                            PkcsSigner.overSignFile(f1, Settings.dstDir, 
                                                Signer.config.getPkcs7Extension(), sc, signProvider, progressWindow);
                        } else {
                            PkcsSigner.signFile(f1, Settings.dstDir, 
                                                       Signer.config.getPkcs7Extension(), sc, signProvider, progressWindow);
                        }
                    }
                    else if (Settings.xml) {
                        if (Settings.addSignature) {
                            XadesSigner.overSignFile(f1, Settings.dstDir, Signer.config.getXmlExtension(), 
                                    sc, progressWindow);
                        } else {
                            XadesSigner.signFile(f1, Settings.dstDir, Signer.config.getXmlExtension(), 
                                    sc, progressWindow);
                        }
                    }
                }
                // Combined DDOC: one presence check, then every listed file goes into the single
                // container through signFiles.
                if (Settings.ddoc && (Settings.ddocFile != null)) {
                    if (Signer.config.isSignQuickFix()) {
                        boolean b = slotNumber >= 0;
                        if (b) {
                            b = tsc.isTokenPresent(dllValue, slotNumber, cardSerial, 5);
                            if (b == false) {
                                sc = null;
                            }
                        }
                    }
                    FileSigner.signFiles(fl, Settings.dstDir, 
                               Settings.ddocFile, Signer.config.getDdocExtension(), sc, progressWindow);
                }
            }
            // The same flow as the file list, but the inputs come from SignerUtil.listDataFiles
            // over the source directory.
            if (Settings.srcDir != null) {
                fl = SignerUtil.listDataFiles(Settings.srcDir);
                for (String f1 : fl) {
                    if (Settings.ddoc && (Settings.ddocFile != null)) {
                        break;
                    }
                    if (Signer.config.isSignQuickFix()) {
                        boolean b = slotNumber >= 0;
                        if (b) {
                        
                            b = tsc.isTokenPresent(dllValue, slotNumber, cardSerial, 5);
                            if (b == false) {
                                sc = null;
                            }
                        }
                    }
                    if (Settings.pdf && f1.endsWith(".pdf")) {
                        if (Settings.addSignature) {
                            PdfSigner.oversign(f1, Settings.dstDir, sc, progressWindow);
                        } else {
                            PdfSigner.signFile(f1, Settings.dstDir, sc, progressWindow);
                        }
                    } else if (Settings.ddoc && (Settings.ddocFile == null)) {
                        if (Settings.addSignature) {
                            FileSigner.overSignFile(f1, Settings.dstDir, 
                                     Settings.ddocFile, Signer.config.getDdocExtension(), sc, progressWindow);
                        } else {
                            FileSigner.signFile(f1, Settings.dstDir, 
                                     Settings.ddocFile, Signer.config.getDdocExtension(), sc, progressWindow);
                        }
                    } else if (Settings.pkcs7) {
                        if (Settings.addSignature) {
                            PkcsSigner.overSignFile(f1, Settings.dstDir, 
                                                Signer.config.getPkcs7Extension(), sc, signProvider, progressWindow);
                        } else {
                            PkcsSigner.signFile(f1, Settings.dstDir, 
                                                Signer.config.getPkcs7Extension(), sc, signProvider, progressWindow);
                        }
                    }
                    else if (Settings.xml) {
                        if (Settings.addSignature) {
                            XadesSigner.overSignFile(f1, Settings.dstDir, Signer.config.getXmlExtension(), 
                                    sc, progressWindow);
                        } else {                                
                            XadesSigner.signFile(f1, Settings.dstDir, Signer.config.getXmlExtension(), 
                                    sc, progressWindow);
                        }
                    }
                }
                // Same combined-container handling as for the file list, applied to the
                // directory's files.
                if (Settings.ddoc && (Settings.ddocFile != null)) {
                    if (Signer.config.isSignQuickFix()) {
                        boolean b = slotNumber >= 0;
                        if (b) {
                            b = tsc.isTokenPresent(dllValue, slotNumber, cardSerial, 5);
                            if (b == false) {
                                sc = null;
                            }
                        }
                    }
                    FileSigner.signFiles(fl, Settings.dstDir, 
                               Settings.ddocFile, Signer.config.getDdocExtension(), sc, progressWindow);
                }
            }
            // The requested, found and signed counts are always listed. The verified, archived and
            // already-signed lines are added only when their count is above zero.
            String m = "";
            m += "  \nЗаявени файлове за подписване ................ " + filesToSign + "   ";
            m += "  \nОткрити файлове за подписване ................ " + filesOpened + "   ";
            m += "  \nУспешно подписани файлове .................... " + signedCount + "   ";
            if (verifiedCount > 0) {
                m += "  \nУспешно верифицирани файлове ................  " + verifiedCount + "   ";
            }
            if (archivedCount > 0) {
                m +="\n";
                m += "  \nУспешно архивирани в ZIP файлове ............. " + archivedCount + "   ";
            }
            if (alreadySigned > 0) {
                m +="\n";
                m += "  \nФайлове, които вече са били подписани ........ " + alreadySigned + "   ";
            }
            // The label font is swapped for Settings.monoFont only while the summary dialog is
            // shown, then restored so later dialogs use the previous font.
            UIDefaults defaults = UIManager.getDefaults();
            Object oldLabelFont = defaults.get("Label.font");
            defaults.put("Label.font", Settings.monoFont);

            // With SDX post-processing, a short success or failure message replaces the tally.
            // Success is judged only by filesToSign equalling signedCount.
            if (Settings.postProcess && 
                Settings.postProcessName.equalsIgnoreCase("SDX")) {
                if (filesToSign == signedCount) {
                    Settings.showMessage("Краен резултат",
                                         "Успешно зареден сертификат");
                } else {
                    Settings.showMessage("Краен резултат",
                                         "Проблем при зареждането на сертификата");
                }
            } else {
                Settings.showMessage("Краен резултат от електронното подписване:", m);
            }
            
            defaults.put("Label.font", oldLabelFont);
            // Exit checks in priority order: nothing signed gives code 10, some requested files
            // not found gives 8, and signed plus already-signed falling short of the request gives
            // 9. For example, 5 requested, 5 opened, 3 signed and 1 already signed give code 9.
            if (signedCount == 0) {
                Settings.fail((short) 10);
            }
            else if (filesToSign != filesOpened) {
                Settings.fail((short) 8);
            }
            else if (filesToSign != (signedCount + alreadySigned)) {
                Settings.fail((short) 9);
            }
            // The configured closing message comes after the result checks.
            if (Settings.finalText != null) {
                Settings.showMessage("Важно съобщение", Settings.finalText);
            }
        }
        catch (IOException e) {
            // I/O, certificate and token failures are logged, their stack traces printed, and all
            // three map to code 1.
            SignerUtil.log(e.toString(), -1);
            e.printStackTrace();
            Settings.fail((short) 1);
        }
        catch (CertificateException e) {
            SignerUtil.log(e.toString(), -1);
            e.printStackTrace();
            Settings.fail((short) 1);
        }
        catch (TokenException e) {
            SignerUtil.log(e.toString(), -1);
            e.printStackTrace();
            Settings.fail((short) 1);
        }
        catch (ProviderException e) {
            SignerUtil.log(e.toString(), -1);
            // A SunPKCS11 configuration parse error is reported as code 24, with the generated
            // configuration text shown between blank lines.
            if ("Error parsing configuration".equalsIgnoreCase(e.getMessage())) {
                Settings.fail((short) 24, new String[]{"\n" + sunProviderConfig + "\n"});
            }
            Settings.fail((short) 1);
        }
        finally {
            // Runs after success or a handled failure. The provider is removed by name and the
            // progress window is disposed and unregistered from ProgressListener.current.
            SignerUtil.log("B-TrustSigner END", 1);
            if (signProvider != null) {
                Security.removeProvider(signProvider.getName());
            }
            if (progressWindow != null) {
                progressWindow.dispose();
                ProgressListener.current = null;
            }
        }
        // The explicit exit ends the JVM even though Swing windows were created during the run.
        System.exit(0);

    }
    
}
