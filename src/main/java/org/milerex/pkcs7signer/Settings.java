/*
 * Turns the command-line arguments into public static fields that the rest of the program reads,
 * checks that the required inputs exist, and shows every message the user sees. Call run first: it
 * can end the JVM for -version, -err_codes, -help or invalid input, and it fills defaults such as
 * dstDir. Every message method goes through openDialog, which writes to the console when verbose
 * is set and shows nothing when batch is set. fail logs the text for an error code, shows it and
 * exits with that code as the process status.
 */
package org.milerex.pkcs7signer;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.awt.Font;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.milerex.progress.ProgressListener;
import org.milerex.util.SignerUtil;

/**
 * Разбор на параметрите от командния ред и извеждане на съобщения към потребителя.
 */
final public class Settings {
	
	/*title variables*/
	private static final String title = "B-Trust Signer ver.2.2";
	
	/*Paremeters avaliable from command line*/
	private static boolean showHelp = false;
	private static boolean showVersion = false;
	private static boolean showErrCodes = false;
	/**
	 * Read by debugLog and openDialog, which also print each message to standard output when this
	 * is set.
	 */
	public static boolean verbose = false;
	public static boolean overwrite = false;
	public static boolean pinCache = false;
	public static boolean zip = false;
	public static boolean attached = false;
	/**
	 * Both this and mscapiRequested are set only by -mscapi, and the parameter log reports
	 * mscapiRequested.
	 */
	public static boolean	mscapi = false;
	public static boolean	mscapiRequested = false;
	public static boolean	tsa = false;
	/**
	 * Stays null when -tsa is given without "=server", because the option's argument is optional.
	 */
	public static String	tsaServer = null;
	/**
	 * When set, openDialog shows no window, so confirm returns false and fail exits without
	 * showing anything.
	 */
	public static boolean	batch = false;
	public static boolean	verify = false;
	public static boolean	pdf = false;
	/**
	 * These defaults of 390 and 60 stay in effect when -pdf has no value or its value cannot be
	 * parsed.
	 */
	public static float			pdfLowerLeftX = 390;
	public static float			pdfLowerLeftY = 60;
	public static boolean	ddoc = false;
	public static boolean	pkcs7 = false;
	
	private static boolean certCheck = false;
	private static boolean localCrl = false;
	
	public static boolean addOcsp = false;
	public static boolean postProcess = false;
	
	/**
	 * Stays -1 unless -slot_number gives a number that Long.parseLong accepts.
	 */
	public static long slotNumber = -1;
	
	public static boolean xml = false;
	
	public static boolean	addSignature = false;
	
	/**
	 * Raw text of the -pdf value, such as "390,60", before it is split into the two coordinates.
	 */
	private static String	pdfCoordinates = null;
	
	/**
	 * Null when -ddoc is given without "=file_name".
	 */
	public static String	ddocFile = null;
	
	
	/**
	 * Required: run fails with code 11 when -uid was not given.
	 */
	private static String uid = null;
	public static String srcDir = null;
	/**
	 * When -dst_dir is absent, run copies srcDir here after it has checked srcDir.
	 */
	public static String dstDir = null;
	public static String file = null;
	public static String fileList = null;
	public static String finalText = null;
	
	public static String certCheckMethod = null;
	public static String localCrlFile = null;
	
	/**
	 * Derived from uid in run; it stays null if the canonical path of the working directory cannot
	 * be resolved.
	 */
	public static String userIniFile = null;
	
	public static String postProcessName = null;


	/**
	 * showHelp puts this in as the Swing label font so the columns of helpText line up.
	 */
	public static Font monoFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	
	private static String helpText 			=
		  "Цифрово подписва файл(ове), използвайки УЕП от B-Trust смарт карта.\n"
		+ "\n"
		+ "Използване: btrustsigner [Опции]\n"
		+ "\n"
		+ "[Опции] могат да бъдат:\n"
		+ "\n"
		+ "  -uid=<uid>               (задължително) потребителски идентификатор\n"
		+ "  -src_dir=<dir_name>      пълен път до директория, съдържаща файлове за електронно подписване\n"
		+ "  -dst_dir=<dir_name>      пълен път до директория, където ще се запишат електронно подписваните файлове\n"
		+ "  -file=<file_name>        пълен път до файл, който подлежи на електронно подписване\n"
		+ "  -filelist=<file_name>    пълен път до файл, съдържащ списък с файлове за електронно подписване\n"
		+ "  -finaltext=<string>      финален прозорец, който се появява когато след успешно подписване\n"
		+ "\n"
		+ "  -overwrite               ако съществува вече електронно подписан файл, той се презаписва\n"
		+ "  -pincache                запомня се и се използва последния усшпешно въведен ПИН код за достъп до смарт картата\n"
		+ "  -verbose                 показва подробности по изпълнението на програмата на конзола\n"
		+ "  -zip                     архивира оригиналния и електронно подписания файл\n"
		+ "  -attached                вгражда оригиналният файл заедно с електронния подпис\n"
		+ "  -verify                  проверява подписа на вече подписания файл с оригиналния файл\n"
		+ "  -pdf=LowerLeftX,LowerLeftY (напр.: -pdf=390,60)\n"
		+ "                           електронно подписва Adobe PDF файлове (с указани коорд. на правоъгълник);\n"
		+ "                           при повече от един подпис, при координати по подразбиране (390,60) - всеки следващ\n"
		+ "                           подпис се разполага вдясно от поседния положен\n"
		+ "  -ddoc=<file_name>        електронно подписва файл и го записва в XML контейнер \n"
		+ "при опция =<filename> се подписват един или множество файлове и се добавят \n"
		+ "в един XML контейнер, който се записва във файл с указаното име\n"
		+ "  -cert_check=<method>     преди подписване проверява валидността на сертификата по зададения метод \n"
		+ "<method>, който мове да е ocsp или crl \n"
		+ "  -local_crl=<file_name>   преди подписване проверява валидността на сертификата спрямо зададения \n"
		+ "в file_name crl файл \n"
		+ "  -add_ocsp                добавя OCSP отговор към генерирания XML файл. Тази опция се използва само заедно с \n опциите -ddoc=<file_name> и -xml"
		+ "  -pkcs7                   електронно подписва файл в PKCS7 формат \n"
		+ "  -mscapi                  зарежда списъкът със сертификати от MS Personal Certificate Store\n"
		+ "  -tsa=<tsa_server>        добавя в подписаните файлове удостоверяване на дата и час (TSA)  \n"
		+ "  -batch                   не пита за ПИН код и не извежда информационни екрани \n"
		+ "  -postprocess=<name>      за допълнителни обработки на резултата \n"
		+ "  -slot_number=<number>    указва изрично избран номер на слот за достъп до смарт карта\n"
		+ "  -xml                     електронно подписва файл в XML формат\n"
		+ "  -add_signature           добавя подпис към съществуващите\n"
		+ "\n"
		+ "  -version                 визуализира версията на програмата и излиза\n"
		+ "  -err_codes               визуализира кодовете на възможните грешки и излиза\n"
		+ "  -help                    визуализира настоящата помощна информация и излиза\n"
		+ "\n"
		+ "Моля, при проблеми се обръщайте към: <support@helpdesk.example>\n"
		+ "\n"
		;
	
	/**
	 * parse parameters
	 * @param _args an array of command-line arguments
	 */
	public static void run (String[] _args) {
		
		// Each entry maps a long option name to the char that the switch below handles; the array
		// size must equal the number of entries.
		LongOpt[] longopts = new LongOpt[30];
		longopts[0]		= new LongOpt("version",		LongOpt.NO_ARGUMENT,		null,		'v');
		longopts[1]		= new LongOpt("err_codes", 	LongOpt.NO_ARGUMENT, 		null,		'e');
		longopts[2] 	= new LongOpt("verbose", 		LongOpt.NO_ARGUMENT, 		null,		'r');
		longopts[3] 	= new LongOpt("help", 				LongOpt.NO_ARGUMENT, 		null, 	'h');
		longopts[4] 	= new LongOpt("overwrite", 	  LongOpt.NO_ARGUMENT, 		null,		'o');
		longopts[5] 	= new LongOpt("pincache", 	  LongOpt.NO_ARGUMENT, 		null,		'p');
		longopts[6] 	= new LongOpt("zip", 		      LongOpt.NO_ARGUMENT, 		null,		'z');
		longopts[7] 	= new LongOpt("all_certs",    LongOpt.NO_ARGUMENT, 		null,		'a');
		longopts[8] 	= new LongOpt("uid", 		      LongOpt.REQUIRED_ARGUMENT, null,	'u');
		longopts[9] 	= new LongOpt("src_dir", 	    LongOpt.REQUIRED_ARGUMENT, null,	's');
		longopts[10] 	= new LongOpt("dst_dir", 	    LongOpt.REQUIRED_ARGUMENT, null,	'd');
		longopts[11] 	= new LongOpt("file", 	      LongOpt.REQUIRED_ARGUMENT, null,	'f');
		longopts[12] 	= new LongOpt("filelist", 	  LongOpt.REQUIRED_ARGUMENT, null,	'l');
		longopts[13] 	= new LongOpt("attached", 	  LongOpt.NO_ARGUMENT, 	  	null,		't');
		longopts[14] 	= new LongOpt("verify", 	    LongOpt.NO_ARGUMENT, 	    null,		'c');
		longopts[15] 	= new LongOpt("finaltext", 	  LongOpt.REQUIRED_ARGUMENT, null,	'x');
		longopts[16] 	= new LongOpt("pdf", 			    LongOpt.OPTIONAL_ARGUMENT, null,	'b');
		longopts[17] 	= new LongOpt("mscapi",     	LongOpt.NO_ARGUMENT, 		null,		'm');
		longopts[18] 	= new LongOpt("tsa", 		      LongOpt.OPTIONAL_ARGUMENT, null,	'j');
		longopts[19] 	= new LongOpt("batch", 	      LongOpt.NO_ARGUMENT, 		null,		'g');
		longopts[20] 	= new LongOpt("pkcs7", 	      LongOpt.NO_ARGUMENT, 		null,		'q');
		longopts[21] 	= new LongOpt("ddoc", 		    LongOpt.OPTIONAL_ARGUMENT, null,		'i');
		longopts[22] 	= new LongOpt("cert_check", 	LongOpt.REQUIRED_ARGUMENT, null,		'k');
		longopts[23] 	= new LongOpt("local_crl", 	  LongOpt.REQUIRED_ARGUMENT, null,		'w');
		longopts[24] 	= new LongOpt("local_crl", 	  LongOpt.NO_ARGUMENT, 		   null,		'y');
		longopts[25] 	= new LongOpt("postprocess", 	LongOpt.REQUIRED_ARGUMENT, null,		'P');
		longopts[26] 	= new LongOpt("slot_number", 	LongOpt.OPTIONAL_ARGUMENT, null,		'S');
		longopts[27] 	= new LongOpt("xml", 		      LongOpt.NO_ARGUMENT,	     null,	  'X');
		longopts[28] 	= new LongOpt("add_signature",LongOpt.NO_ARGUMENT,	     null,	  'N');
		longopts[29] 	= new LongOpt("add_ocsp", 		LongOpt.NO_ARGUMENT, 		   null,		'Y');
		
		
		// An empty short-option string together with long-only mode (true) lets options written
		// with one dash, such as -uid=u1, match the long names.
		Getopt g = new Getopt
		(
			"PKCS7Signer", 
			_args, 
			"", 
			longopts,
			true
		);
		// With error printing off, an unknown option or a missing required argument comes back as
		// '?' and lands in the default branch.
		g.setOpterr(false);
		int c;

		// getopt returns -1 once no options remain, so the loop handles each option once, in the
		// order given.
		while ((c = g.getopt()) != -1) {
			switch (c) {
					case 'z' :
						zip = true;
						break;
					case 'o' :
						overwrite = true;
						break;
					case 'v' :
						showVersion = true;
						break;
					case 'e' :
						showErrCodes = true;
						break;
					case 't' :
						attached = true;
						break;
					case 'g' :
						batch = true;
						break;
					case 'c' :
					case 'n':
						verify = true;
						break;
					case 'r' :
						verbose = true;
						break;
					case 'S' :
						try {
							// With "-slot_number=7" this gives 7. Given with no value, getOptarg
							// is null, parseLong throws NumberFormatException, and fail reports
							// "-slot_number=".
							slotNumber = Long.parseLong(g.getOptarg());
						} catch (NumberFormatException e) {
							fail((short) 20, new String[]{"-slot_number=" + (g.getOptarg() != null ? g.getOptarg() : "")});
						}
						break;
					case 'm' :
						mscapi = true;
						mscapiRequested = true;
						break;
					case 'p' :
						pinCache = true;
						break;
					case 'x' :
						finalText = g.getOptarg();
						break;					
					case 'q' :
						pkcs7 = true;
						break;
					case 'b':
						pdf = true;
						pdfCoordinates = g.getOptarg();
						// A bare -pdf returns a null argument, which turns PDF signing on and
						// keeps the default coordinates.
						if (pdfCoordinates != null) {
							String[] coords = pdfCoordinates.split(",");
							try {
								// With "-pdf=100" X becomes 100 before reading coords[1] throws,
								// so Y keeps its default of 60. With "-pdf=100,200" both values
								// are replaced.
								pdfLowerLeftX = Float.parseFloat(coords[0]);
								pdfLowerLeftY = Float.parseFloat(coords[1]);
							}
							catch(Exception e) {
								// invalid coordinates => use default
							}
						}
						
						break;
					case 'j':
						tsa = true;
						// Null when -tsa carries no "=server".
						tsaServer = g.getOptarg();
						break;					
					case 'i':
						ddoc = true;
						ddocFile = g.getOptarg();
						break;	
					case 'k' : 
						certCheck = true; 
						certCheckMethod = g.getOptarg();
						break; 
					case 'w' : 
						localCrlFile = g.getOptarg(); 
						localCrl = true; 
						break;
					case 'u' :
						uid = g.getOptarg();
						try {
							// From working directory /opt/app, "-uid=u1" gives
							// /opt/app/users/u1.ini.
							userIniFile = new File(".").getCanonicalPath() + File.separator + "users" + File.separator + uid + ".ini";
						}
						catch(IOException ex) {
							// continue 
						}
						break;
					case 's' :
						srcDir = g.getOptarg();
						break;
					case 'd' :
						dstDir = g.getOptarg();
						break;
					case 'f' :
						file = g.getOptarg();
						break;
					case 'l' :
						fileList = g.getOptarg();
						break;
					case 'h' :
						showHelp = true;
						break;						
					case 'P' :
						postProcess = true;
						postProcessName = g.getOptarg();
						break;
					case 'Y' :
						addOcsp = true;
						break;
					case 'X' :
						xml = true;
						break;
					case 'N' :
						addSignature = true;
						break;	
					default :
						String params = "";
						// The arguments are joined with no separator, so "-uid=u1" and "-bogus"
						// are reported as "-uid=u1-bogus".
						for (String s : _args) params += s;
						fail((short) 20, new String[]{params});
						break;
			} // switch
		} // while

		
		// require for version 
		if (showVersion) {
			// Version is checked before error codes and help, so when several of these flags are
			// given only the first one found is shown before the exit.
			showMessage("Версия на продукта", title);
			System.exit(0);
		}

		// require for err_codes 
		if (showErrCodes) { 
			showErrorCodes(); 
			System.exit(0);		
		}
		
		// require for help 
		if (showHelp) { 
			showHelp(); 
			System.exit(0);		
		}
		
		// log parameters
		SignerUtil.logDebug("[DEBUG] ***************** PARAMETERS *****************", 1);
		
		// Each parsed setting is logged at level 1 before any checks run, so the log records the
		// inputs even when a check below fails.
		if (pdf) {
			SignerUtil.logDebug("pdf = true", 1);
			SignerUtil.logDebug("pdf_coordinates = X=" + pdfLowerLeftX + " ; Y=" + pdfLowerLeftY, 1);
		}
		else {
			SignerUtil.logDebug("pdf = false", 1);
		}
			if (xml) {
				SignerUtil.logDebug("xml = true", 1);
			}
			else {
				SignerUtil.logDebug("xml = false", 1);
			}
			if (verify) {
				SignerUtil.logDebug("verify = true", 1);
			}
			else {
				SignerUtil.logDebug("verify = false", 1);
			}
			if (overwrite) {
				SignerUtil.logDebug("overwrite = true", 1);
			}
			else {
				SignerUtil.logDebug("overwrite = false", 1);
			}			
			if (pinCache) {
				SignerUtil.logDebug("pincache = true", 1);
			}
			else {
				SignerUtil.logDebug("pincache = false", 1);
			}			
			if (zip) {
				SignerUtil.logDebug("zip = true", 1);
			}
			else {
				SignerUtil.logDebug("zip = false", 1);
			}		
			if (attached) {
				SignerUtil.logDebug("attached = true", 1);
			}
			else {
				SignerUtil.logDebug("attached = false", 1);
			}
			if (pkcs7) {
				SignerUtil.logDebug("signPKCS7 = true", 1);
			}
			else {
				SignerUtil.logDebug("signPKCS7 = false", 1);
			}
			if (ddoc) {
				SignerUtil.logDebug("ddoc = true", 1);
			}
			else {
				SignerUtil.logDebug("ddoc = false", 1);
			}
			if (addOcsp) {
				SignerUtil.logDebug("addOCSP = true", 1);
			}
			else {
				SignerUtil.logDebug("addOCSP = false", 1);
			}
			if (mscapiRequested) {
				SignerUtil.logDebug("mscapi = true", 1);
			}
			else {
				SignerUtil.logDebug("mscapi = false", 1);
			}
			if (tsa) {
				SignerUtil.logDebug("tsa = true", 1);
			}
			else {
				SignerUtil.logDebug("tsa = false", 1);
			}
			if (batch) {
				SignerUtil.logDebug("batch = true", 1);
			}
			else {
				SignerUtil.logDebug("batch = false", 1);
			}
			if (certCheck) {
				SignerUtil.logDebug("cert_check = true", 1);
				SignerUtil.logDebug("validation method = " + certCheckMethod, 1);
			}
			else {
				SignerUtil.logDebug("cert_check = false", 1);
			}
			
			if (localCrl) {
				SignerUtil.logDebug("localCRL = true", 1);
			}
			else {
				SignerUtil.logDebug("localCRL = false", 1);
			}
			if (addSignature) {
				SignerUtil.logDebug("addSignature = true", 1);
			}
			else {
				SignerUtil.logDebug("addSignature = false", 1);
			}
			if (postProcess) {
				SignerUtil.logDebug("postProcess = true", 1);
				SignerUtil.logDebug("postProcessName=" + postProcessName, 1);
			}
			else {
				SignerUtil.logDebug("postProcess = false", 1);
			}
			// A value of -1 here means -slot_number was not given or not parsed.
			SignerUtil.logDebug("slotNumber = " + slotNumber, 1);
			SignerUtil.logDebug("uid = " + ((uid != null)?uid:"null"), 1);
			SignerUtil.logDebug("src_dir = " + ((srcDir != null)?srcDir:"null"), 1);
			SignerUtil.logDebug("dst_dir = " + ((dstDir != null)?dstDir:"null"), 1);
			SignerUtil.logDebug("file = " + ((file != null)?file:"null"), 1);
			SignerUtil.logDebug("filelist = " + ((fileList != null)?fileList:"null"), 1);
			SignerUtil.logDebug("local_crl = " + ((localCrlFile != null)?localCrlFile:"null"), 1);
			SignerUtil.logDebug("ddoc = " + ((ddocFile != null)?ddocFile:"null"), 1);
			SignerUtil.logDebug("[DEBUG] ********************************************** ", 1);
			
		// fail ends the process, so the first check that fails decides the exit code and the later
		// checks do not run.
		short errorCode = 11;
		if (uid == null) { 
			fail(errorCode);
		}
		
		errorCode = 12;
		// At least one input source (-file, -src_dir or -filelist) is required, otherwise the run
		// fails with code 12.
		if ((file == null) && (srcDir == null) && (fileList == null)) {
			fail(errorCode); 
		} 
		 
		if (file != null) { 
			errorCode = 13;
			File inputFile = new File(file); 
			// A file only has to exist, while -src_dir and -dst_dir below must be directories.
			if (!inputFile.exists()) { 
				fail(errorCode, new String[]{inputFile.getAbsolutePath()}); 
			}	
		} 
		
		if (fileList != null) {
			errorCode = 28;
			File listFile = new File(fileList); 
			if (!listFile.exists()) { 
				fail(errorCode, new String[]{listFile.getAbsolutePath()}); 
			}	
		}

		if (srcDir != null) { 
			errorCode = 14;
			File sourceDir = new File(srcDir); 
			if (!sourceDir.isDirectory()) { 
				fail(errorCode, new String[]{sourceDir.getAbsolutePath()}); 
			}	
		} 
		
		if (dstDir != null) { 
			errorCode = 15;
			File destinationDir = new File(dstDir);
			if (!destinationDir.isDirectory()) { 
				fail(errorCode, new String[]{destinationDir.getAbsolutePath()}); 
			}	
		} else if (srcDir != null) { 
			// Output goes next to the sources when no destination is given; if only -file or
			// -filelist was given, dstDir stays null.
			dstDir = srcDir;
		}
		
		// The method must be crl or ocsp, compared without regard to case, otherwise the run fails
		// with code 33.
		if (certCheck) {
			if (certCheckMethod == null) {
				errorCode = 33;
				fail(errorCode);				
				return;
			}
			else if (!certCheckMethod.equalsIgnoreCase("crl") && !certCheckMethod.equalsIgnoreCase("ocsp") ) { 
				errorCode = 33;
				fail(errorCode); 
			}
			
			// Code 34 applies only when method crl is combined with a local CRL whose file name is
			// null or empty.
			if (certCheckMethod.equalsIgnoreCase("crl") && localCrl && (localCrlFile == null || localCrlFile.equalsIgnoreCase(""))) {
				errorCode = 34;
				fail(errorCode);				
			}			
		}
	} 
	
	/**
	 * Визуализира помощна инфрмация.
	 */
	public static void showHelp() {
		// Label.font is swapped in the global Swing defaults, so it affects every label built
		// while the help dialog is open.
		UIDefaults defaults = UIManager.getDefaults();
		Object oldLabelFont = defaults.get("Label.font");
		defaults.put("Label.font", monoFont);
		showMessage("Помощна информация", helpText);
		// The dialog is modal, so this line runs only after it closes and puts the previous font
		// back for later dialogs.
		defaults.put("Label.font", oldLabelFont);
	}	
	
	/**
	 * Визуализира възможните кодове на грешки.
	 */
	private static void showErrorCodes() {
		// Builds one line "[code] text" for each entry of ErrorMessages.messages, in array order.
		String output = "[Код на грешката] Причина за възникване\n\n";
		for (TaggedString m : ErrorMessages.messages) {
			output += "[" + m.getCode() + "] " + m.getString() + "\n";
		}
		showMessage("Кодове на грешки", output);
	}	
	
	public static void showMessage(String title, String message) {
		// Logged at level 1, the same level as debug output, while showWarning logs at level 0 and
		// fail at level -1.
		SignerUtil.log(message, 1);
		openDialog(false, message, title, JOptionPane.INFORMATION_MESSAGE);
	}
	
	public static void showWarning(String message) {
		SignerUtil.log(message, 0);
		openDialog(false, message, "Предупреждение", JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Отваря съобщителен прозорец с текста на грешка,
	 * съответстваща на подадения код и преустановява изпълнението на програмата.
	 * 
	 * @param	code    код на грешка, виж {@link ErrorMessages}
	 * 
	 */
	public static void fail(short code) {
		// With no params, placeholders such as %1% stay in the message text unchanged.
		fail(code, null);
	}
	
	/**
	 * Отваря съобщителен прозорец с текста на грешка,
	 * съответстваща на подадения код и преустановява изпълнението на програмата.
	 * 
	 * @param	code    код на грешка, виж {@link ErrorMessages}
	 * @param	params  стойности за заместване на %1%, %2%, ... в текста на грешката
	 * 
	 */
	public static void fail(short code, String[] params) {
		// Linear search for the first entry whose code matches; a later duplicate code is never
		// used.
		int messageIndex = -1;
		   for (int i=0; i<ErrorMessages.messages.length; i++) {
		    	if (ErrorMessages.messages[i].getCode() == code) {
		    		messageIndex = i;
		    		break;
		    	}
		   }
		   // The code must exist in ErrorMessages.messages. If it does not, messageIndex stays -1
		   // and this lookup throws before any dialog opens.
		   String msg = ErrorMessages.messages[messageIndex].getString();
		   
		   if(params != null) {  //за да не гърми при параметрите за %n% като '\' и подобни
			   for (int i = 0; i < params.length; i++) {
				   // Each value is quoted because replaceAll treats backslashes and dollar signs in
				   // the replacement as special characters. For example, the path C:\in\a.txt
				   // appears in the message as C:\in\a.txt. The placeholders are closed with a
				   // percent sign, so %1% never matches inside %10%.
				   msg = msg.replaceAll("%" + (i+1) + "%", java.util.regex.Matcher.quoteReplacement(params[i]));
			   }
		   }
		   // The log entry and the dialog carry the same "[code] message" text.
		   SignerUtil.log("[" + ErrorMessages.messages[messageIndex].getCode() + "] " + msg, -1);
		   openDialog(false, "[" + ErrorMessages.messages[messageIndex].getCode() + "] " + msg, "Фатална Грешка", JOptionPane.ERROR_MESSAGE);
		   // The exit status equals the error code, so a missing -file target ends the process
		   // with status 13.
		   System.exit(code);
	}		

	
	/**
	 * Записва съобщение в лога и при опция -verbose го извежда на конзолата.
	 * 
	 * @param	message    съобщение
	 * 
	 */
	public static void debugLog(String message) {			
		// Always logged, and also printed to the console with a "[DEBUG] " prefix when verbose is
		// set.
		SignerUtil.log(message, 1);
		if (verbose) { System.out.println("[DEBUG] " + message); }	   
	}	
	
	/**
	 * Подава съобщение и иска потвърждение по него; при опция -batch
	 * прозорец няма да изскочи и се връща false.
	 * 
	 * @param title				Заглавен текст.
	 * @param message				Съобщение за потвърждение.
	 * @return	true, ако е натиснато OK, иначе false
	 */
	public static boolean confirm(String title, String message) {		
		SignerUtil.log(message, 1);
	 
		// In batch mode openDialog returns -1, which never equals YES_OPTION, so the answer is
		// false. YES_OPTION and OK_OPTION share the value 0, so pressing OK gives true.
		if (openDialog(true, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}
	

	
	/**
	 * Визуализира съобщение на потребителя,
	 * което не изисква потвърждение от негова страна.
	 * 
	 * @param 	isConfirm не се използва - винаги се извежда съобщение
	 * @param 	message Съобщение за потребителя
	 * @param 	title 	Заглавен текст
	 * @param 	type 		Тип извеждане на съобщение
	 */
	private static int openDialog(boolean isConfirm, String message, String title, int type) {
		// Always shows a plain message dialog; the option argument of -1 is never read on this
		// path.
		return openDialog(false, message, title, type, -1);
	}
	
	/**
	 * Визуализира съобщение на потребителя или, при isConfirm,
	 * прозорец за потвърждение. При опция -batch не се показва нищо.
	 * 
	 * @param 	isConfirm дали да се поиска потвърждение
	 * @param 	message Съобщение за потребителя
	 * @param 	title 	Заглавен текст
	 * @param 	type 		Тип на съобщението, а при потвърждение - вид на бутоните
	 * @param 	option 	Тип на съобщението при потвърждение
	 * @return	избраният бутон при потвърждение, иначе -1
	 */
	private static int openDialog(boolean isConfirm, String message, String title, int type, int option) {
			// Stays -1 unless a confirmation dialog is actually shown.
			int confirmBoxResult = -1;
			// This echo happens even in batch mode, where no window appears.
			if (verbose) { System.out.println("[DEBUG] " + message); }
			
			if (!batch) {
				// An undecorated, always-on-top frame serves as the dialog's parent so the dialog
				// opens centred on screen and above other windows.
				JFrame dFrame = new JFrame();

				// dispose leaves the frame non-displayable, which setUndecorated requires,
				// otherwise Swing throws IllegalComponentStateException.
				dFrame.dispose();
				dFrame.setUndecorated(true);
				dFrame.pack();
				dFrame.setLocationRelativeTo(null);
				dFrame.setAlwaysOnTop(true);
				dFrame.setVisible(true);
			
				// The ProgressListener.current window is hidden while the modal dialog is open and
				// shown again after it closes.
				if (ProgressListener.current != null) {
					ProgressListener.current.setVisible(false);
				}
				
				// decide dialog type to display
				if (isConfirm) {
					// showConfirmDialog takes the option type before the message type, so type
					// carries the buttons (OK_CANCEL_OPTION from confirm) and option carries the
					// icon.
					confirmBoxResult = JOptionPane.showConfirmDialog(dFrame, message, title, type, option);
				}
				else {
					JOptionPane.showMessageDialog(dFrame, message, title, type);
				}
						
				// The helper frame is released only after the modal dialog has returned.
				dFrame.dispose();
				
				if (ProgressListener.current != null) {
					ProgressListener.current.setVisible(true);
				}
			} 
			
			return confirmBoxResult;
	}
		
		
}
