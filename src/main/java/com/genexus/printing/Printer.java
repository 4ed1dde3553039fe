/*
 * Downloads a report from a server into the JVM temp folder, prints it, then deletes the
 * downloaded files. Files ending in ".txt" are printed through the Java print service API on
 * Windows, or through the lp command elsewhere. The printer comes from an INI section or, if that
 * section is absent, from a modal AWT dialog whose choice is written back to the INI file. Other
 * files are printed only on Windows, by native methods loaded from DLLs unpacked out of a jar
 * fetched from the same server, and the code then polls the native keep-alive flag. Every
 * printReport call ends in cleanup, and the dialogs are built on the first text report and reused
 * after that.
 */
package com.genexus.printing;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

public class Printer {

	/**
	 * Chunk size in bytes for the download and unzip copy loops and their output buffers.
	 */
	private static int BUFFER = 2048; 
	/**
	 * Shared by all instances and filled by getTempDirectory; it stays null if the probe fails, so
	 * the next call tries again.
	 */
	private static String tempDirectory = null;
	private String 			baseUrl ;
	/**
	 * Paths removed by deleteTempFiles at the end of each printReport; created in init, which must
	 * run before anything is added.
	 */
	private ArrayList<String> tempFiles ;
	private boolean isReady;
	/**
	 * Replaced in createLogFile by a logger named after this class with a file handler; until then
	 * messages go to the logger named "gxPrinter".
	 */
	private Logger log  = Logger.getLogger("gxPrinter") ;
	/**
	 * Boxed so that null can mean not yet computed.
	 */
	private static Boolean isWindows = null;
	/**
	 * Key into printers for the current text report: the default key, an INI "Printer" value, or
	 * the name picked in the dialog.
	 */
	private String printerToUse;

//Native methods for report builder

	// Print a file
	private static native boolean GxPrintDoc(String docName, String prnSetupName);

	// Keep alive flag
	private static native boolean GxIsAlive() ;

	// Free resources
	private static native boolean GxShutdown() ;

	/**
	 * Runs init so the temp list and the log file exist before any print call.
	 */
	Printer (String baseURL) {
		this.baseUrl = baseURL;
		init();
	}

	/** Returns true if property os.name is Windows...
	 * @return true if os.name contains windows
	 */
	public static boolean isWindows(){
		// Computed once; os.name is lowercased, so "windows" in any case matches, and a missing
		// property falls back to "NONE", which does not match.
		if (isWindows==null)
			isWindows = new Boolean(System.getProperty("os.name", "NONE").toLowerCase().indexOf("windows")>=0);
		return isWindows;
	}
	
	/** Gets the temporary directory.
	 */
	private static String getTempDirectory() {
		if (tempDirectory == null) {
			try {
				// Creates and at once deletes an empty temp file only to learn the JVM's temp
				// folder.
				File file = File.createTempFile("test_temp_dir", "");
				tempDirectory = file.getParent();
				file.delete();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return tempDirectory;
	}

	private static void waitReportBuilderToEnd() throws InterruptedException {
		// Polls the native keep-alive flag every 100 ms and blocks the calling thread until it
		// returns false.
		while (GxIsAlive())
			Thread.sleep(100);
	}

	private static void cleanupReportBuilder() {
		 GxShutdown();
	}

	/** Appends a file to delete list
	 * @param filePath
	 */
	private void addTempFile(String filePath){
		log("Appending file to delete: " + filePath);
		tempFiles.add(filePath);
	}

	/** Deletes all files in delete list */
	private void deleteTempFiles(){
		for ( String filePath : tempFiles ){
			log("Deleting: " + filePath);
			// A file that cannot be deleted now, for example one still held open, is deferred to
			// JVM exit; the list is emptied either way.
			if (!new File(filePath).delete())
				new File(filePath).deleteOnExit();
		}
		tempFiles.clear();
	}

	/** Gets the base Url of the server that hands out the reports */
	private String getBaseUrl(){
		return baseUrl; 
	}
	
	/** Gets a file from the server and stores it in the temporary directory,
	 *  adding it to the delete list
	 * @param fileName
	 */
	private boolean getFileFromServer(String fileName){
		// Downloads made this way are deleted at the end of the current printReport.
		return getFileFromServer(fileName,true);	
	}

	private boolean getFileFromServer(String fileName, boolean deleteOnExit){
		try {
			log("Getting " + fileName + " from server");
			String fileUrl = fileName;
			// A name without a colon is treated as relative: separators become slashes and a
			// leading slash is added if missing, so on Windows base B and "rep\a.txt" give B +
			// "/rep/a.txt"; a name with a colon is used as a full URL.
			if (fileName.indexOf(":") < 0) { 
				fileName = fileName.replace(File.separatorChar,'/');
				fileUrl =  getBaseUrl() +
							(fileName.startsWith("/")? fileName : "/" + fileName);
			}

			log("File url = " + fileUrl);
			URLConnection connection = new URL(fileUrl).openConnection();
			Thread.sleep(1000);
			DataInputStream is = new DataInputStream(connection.getInputStream());
			// The local copy is named by the last URL segment, so two URLs ending in the same name
			// share one temp file.
			String filePath  = getTempDirectory() + File.separator + fileNameFromUrl(fileUrl);  
			// Registered before the copy starts, so a partial file from a failed download is also
			// removed at cleanup.
			if (deleteOnExit)
				addTempFile (filePath); 
			int count = -1;
			byte[] bytes = new byte[BUFFER];
			// Both the network stream and the output file are closed when the block ends.
			try (is; BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath),BUFFER)){
				while ((count = is.read(bytes, 0, BUFFER)) > 0)
					bos.write(bytes,0,count);
			}
			return true;
		} catch (Throwable ex){
			log("Error getting " + fileName + " from server" , ex);
			ex.printStackTrace();
			return false;
		}
	}
	
	/** Gets the file name from an URL string
	 * @param url
	 */
	private String fileNameFromUrl(String url)
	{
		// Keeps the text after the last slash, then after the last platform separator; a separator
		// at index 0 is not cut, so "x/y/r.txt" gives "r.txt" but "/r.txt" stays as is.
		int idx = url.lastIndexOf('/'); 
		if (idx>0)
			url = url.substring(idx+1);
		idx = url.lastIndexOf(File.separator);
		if (idx>0)
			url = url.substring(idx+1);
		return url;
	}

	/** Loads report builder libraries.
	 *  First gets from server, then uncompress the file, then load dll's */
	private void loadRbuilder() {
		try
		{
			// Download, unzip and System.load run in a privileged block; the DLL paths use a
			// backslash, and this method is only called from the Windows branch of printReport.
			java.security.AccessController.doPrivileged(
					new java.security.PrivilegedAction(){
						public Object run(){
							getReportBuilderLibraries();
							log("Loading report builder libraries");
							System.load(getTempDirectory() + "\\gxdib32.dll");
							System.load(getTempDirectory() + "\\rbuilder.dll");
							// Cleared only after both libraries load; a failed load leaves it
							// true, so the next non-text report tries loading again.
							firstTimeGXR = false;
							return null;
						}
					}
			);
		}
		catch (Throwable ex)
		{
			// Load errors are logged, not rethrown, so printReport goes on to the native call.
			log("Error initializing applet", ex);
		}
	}

	/** Checks whether the file starts with the UTF-8 byte order mark.
	 */
	private boolean startsWithBOM(File aTextFile) throws IOException {
		boolean result = false;
		// Do not bother trying to read unless there are enough bytes.
		if (aTextFile.length() < BYTE_ORDER_MARK.length) {
			return false;
		}
		// Reads as many bytes as the mark has and compares them as ints from 0 to 255; the length
		// check above means read cannot hit end of file here.
		int[] firstFewBytes = new int[BYTE_ORDER_MARK.length];
		InputStream input = null;
		try  {
			input = new FileInputStream(aTextFile);
			for (int index = 0; index < BYTE_ORDER_MARK.length; ++index) {
				firstFewBytes[index] = input.read();
			}
			result = Arrays.equals(firstFewBytes, BYTE_ORDER_MARK);
		}
		finally  {
			input.close();
		}
		return result ;
	}

	private void stripBomFrom(String aTextFile) throws IOException {
		File bomFile = new File (aTextFile);
		long initialSize = bomFile.length();
		// The whole file minus the mark is held in memory, so the file size must fit in an int.
		long truncatedSize = initialSize - BYTE_ORDER_MARK.length;
		byte[] memory = new byte[(int)truncatedSize];
		InputStream input = null;
		try  {
			input = new BufferedInputStream(new FileInputStream(bomFile));
			//skip BOM
			input.skip(BYTE_ORDER_MARK.length);
			int totalBytesReadIntoMemory = 0;
			// Loops because read may return fewer bytes than requested.
			while (totalBytesReadIntoMemory < truncatedSize){
				int bytesRemaining = (int)truncatedSize - totalBytesReadIntoMemory;
				int bytesRead = input.read(memory, totalBytesReadIntoMemory, bytesRemaining);
				if (bytesRead > 0){
					totalBytesReadIntoMemory = totalBytesReadIntoMemory + bytesRead; 
				}
			}
			//write all bytes, except BOM
			overwriteWithoutBOM(memory, bomFile);
		}  finally  {
			input.close();
		}
		//compare against original file
		File after = new File(aTextFile);
		long finalSize = after.length();
		long changeInSize = initialSize - finalSize;
		// The file must now be exactly the mark's length shorter; otherwise the RuntimeException
		// reaches printDoc, which logs it and returns false.
		if (changeInSize != BYTE_ORDER_MARK.length){
			throw new RuntimeException(
					"Change in file size: " + changeInSize
					+ " Expected change: " + BYTE_ORDER_MARK.length 
			);
		}
	}

	private void overwriteWithoutBOM(byte[] aBytesWithoutBOM, File aTextFile) throws IOException {
		OutputStream output = null;
		try  {
			// Opening a FileOutputStream truncates the file, so the new bytes replace the old
			// contents in place.
			output = new BufferedOutputStream(new FileOutputStream(aTextFile));
			output.write(aBytesWithoutBOM);
		}  finally  {
			output.close();
		}
	}
	

	
	/** Gets report builder dlls from server and stores it to a temporary directory.
	 * 
	 */
	private void getReportBuilderLibraries() {
		// Get java report builder jar
		log("Getting report builder libraries from server");
		// The jar is saved in the temp folder and put on the delete list.
		getFileFromServer("printingappletsigned.jar");

		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(getTempDirectory() + "\\printingappletsigned.jar")))){
			log("Unzipping report builder libraries");
			// Unzip libraries
			ZipEntry entry;
			while((entry = zis.getNextEntry()) != null) {
				String entryName = entry.getName();
				// Only entries whose names end in "dll" are extracted, next to the jar.
				if (entryName.endsWith("dll")){
					String filePath  = getTempDirectory() + "\\" + entry.getName();
					// Entries whose resolved path would fall outside the temp folder, such as
					// names containing "..", are skipped.
					if (!new File(filePath).getCanonicalPath().startsWith(new File(getTempDirectory()).getCanonicalPath() + File.separator))
						continue;
					addTempFile(filePath);
					java.security.AccessController.doPrivileged(
							new java.security.PrivilegedAction(){
								// Reading from a ZipInputStream stops at the end of the current
								// entry, so this copies exactly one DLL.
								int count = -1;
								byte[] bytes = new byte[BUFFER];
								public Object run(){
									try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath),BUFFER))
									{
										while ((count = zis.read(bytes, 0, BUFFER)) > 0)
											bos.write(bytes,0,count);
									}
									catch (Throwable ex)
									{
										// A failed write is only printed, so the loop moves on to
										// the next entry.
										ex.printStackTrace();
									}
									return null;
								}
							}
					);
				}
				zis.closeEntry();
			}
		} catch(Throwable ex){
			log("Error storing report builder libraries", ex);
		}
	}
	/** Checks if a file exists
	 * @param filePath
	 */
	private boolean fileExists(final String filePath){
		// A one-element array lets the anonymous action pass its result out, since captured locals
		// must be effectively final.
		final boolean[] ret = new boolean[1];ret[0] = false;
		java.security.AccessController.doPrivileged(
				new java.security.PrivilegedAction(){
					public Object run(){
						ret[0] = new File(filePath).exists(); 
						return null;
					}
				}
		);
		return ret[0];
	}
	
	/** Prints a report: <baseUrl> <report> [<printerRule> <iniUrl>] */
	public static void main(String[] args){
		// Exit status is 2 for a usage error, 0 when printed and 1 otherwise.
		if (args.length < 2){
			System.err.println("Usage: java -jar printing-1.0.jar <baseUrl> <report> [<printerRule> <iniUrl>]");
			System.exit(2);
		}
		Printer printer = new Printer(args[0]);
		// With exactly three arguments, the third is ignored and no printer rule or INI file is
		// used.
		boolean printed = args.length < 4 ? printer.printReport(args[1]) : printer.printReport(args[1], args[2], args[3]);
		System.exit(printed ? 0 : 1);
	}

	public boolean isReady(){
		return isReady;
	}

	public boolean printReport(String fileUrl){
		// An empty rule and INI mean no INI download and the default printer for text reports.
		return printReport(fileUrl, "","");
	}

	public boolean printReport(String fileUrl, String printerRule, String iniUrl){
		/*
			fileUrl: File to be printed, relative to the base url unless it is a full url.
			printerRule: Section of the ini file whose "Printer" entry names the printer to use
						 for text reports.
			iniUrl: Ini file with the printer rules.
		*/
		
		log("Printing report " + fileUrl);
		try{
			// Get ini file from server
			boolean hasIni = (iniUrl!=null && !iniUrl.equals(""));
			// The INI is fetched only if it is not already in the temp folder, and it is kept off
			// the delete list, so the file and any printer choice saved into it last across
			// reports.
			if (hasIni && !fileExists(getTempDirectory() + File.separator + fileNameFromUrl(iniUrl)))
				getFileFromServer(iniUrl, false);
	
			// Get report from server
			if (!getFileFromServer(fileUrl))
				return false;
	
			// Get name of report file in temp directory
			String tempDir = getTempDirectory();
			// Must match the name getFileFromServer saved the download under.
			String fileName =  tempDir + File.separator + fileNameFromUrl(fileUrl); 
	
			if (fileName.endsWith(".txt")){
				// The dialogs and the printer table are built once per Printer, and the dialog
				// label shows the rule name from the first text report.
				if (firstTime){
					initPrinterDialog(printerRule);
					firstTime = false;	
				}
				// Starts from the default key, which initPrinterDialog has put into printers.
				printerToUse = "##GXDefaultPrinter##"; 
				boolean hasPrinterRule = printerRule != null && !printerRule.equals("");
				if (hasPrinterRule){
					// If the INI has no section for the rule, the modal dialog blocks until the
					// user picks a printer; the choice is saved under the rule, so later reports
					// with that rule skip the dialog.
					if (!assignPrinter(printerRule, iniUrl)){
						showPrinterDialog(printerRule);
						updateINIFile(printerRule, iniUrl);
					}
				}			
				
				// Keys are PrintService names, so an INI "Printer" value must match a service name
				// exactly.
				PrintService ps = (PrintService)printers.get(printerToUse);

				return printDoc(fileName,ps); 

			} else if (isWindows()){
				if (firstTimeGXR){
					loadRbuilder();
				}
				
				// Set report and dialog defaults 
				String iniName = hasIni ? tempDir : "";  
				// Call report builder dll
				log("Calling report builder dll with (\"" + fileName + "\", \"" + iniName + "\"");
				// Receives the temp folder, where the INI was saved, or an empty string when there
				// is no INI; the wait below then blocks until the native keep-alive flag drops.
				GxPrintDoc(fileName, iniName);
				waitReportBuilderToEnd();
			} else
				return false;
		} catch (Throwable ex){
			log("Error printing report " + fileUrl, ex);
			return false;
		}finally{
			// Runs on every path, early returns included, so downloads are deleted after each
			// report.
			cleanup();
		}
		return true;
	}

	private boolean assignPrinter(String printerRule, String iniUrl){
		// If there is no local INI copy, no rule can match.
		boolean hasDefPrinter = fileExists(getTempDirectory() + File.separator + fileNameFromUrl(iniUrl));
		if (hasDefPrinter){
			ParseINI ini = getINIFile(iniUrl);
			if (ini.sectionExists(printerRule)){
				printerToUse = ini.getProperty(printerRule,"Printer");
				return true;
			}
		}
		return false;
	}
	
	private void updateINIFile(String printerRule, String iniUrl){
		ParseINI ini = getINIFile(iniUrl);
		ini.setProperty(printerRule,"Printer",printerToUse);
		// Save errors are swallowed, so a failed save only means the dialog appears again for that
		// rule next time.
		java.security.AccessController.doPrivileged(
				new java.security.PrivilegedAction(){
					public Object run(){
						try {
							ini.save();
						} catch (IOException e) {}
						return null;
					}
				}
		);		
	}

	private ParseINI getINIFile(String iniUrl){
		final String filePath = getTempDirectory() + File.separator + fileNameFromUrl(iniUrl);
		// Parses the local copy; if reading fails, an empty ParseINI is returned instead.
		return java.security.AccessController.doPrivileged(
				new java.security.PrivilegedAction<ParseINI>(){
					public ParseINI run(){
						try {
							return new ParseINI(filePath);
						} catch (IOException e) {
							return new ParseINI();
						}
					}
				}
		);
	}
	
	private String getDefaultPrinter() {			
		PrintService ps;
		// Prefers the system default service; otherwise the first of all services is stored under
		// the default key.
		if ((ps = PrintServiceLookup.lookupDefaultPrintService())!=null){
			printers.put("##GXDefaultPrinter##", ps);
			return ps.getName();
		}
		PrintService[] ps1 = PrintServiceLookup.lookupPrintServices(null, null);
		printers.put("##GXDefaultPrinter##", ps1[0]);
		return ps1[0].getName();
	}
	
	/**
	 * Maps printer names, plus the default key, to PrintService objects; filled when the dialogs
	 * are first built.
	 */
	Hashtable printers = new Hashtable();
	
	private void loadAllPrinters() {			
		PrintService[] ps = PrintServiceLookup.lookupPrintServices(null, null);
		for (int p = 0; p < ps.length ; p++){
			// Each name also goes into the other-printer list, so any item picked there is a valid
			// key in printers.
			ch.addItem(ps[p].getName());
			printers.put(ps[p].getName(), ps[p]);
		}
	}

	/**
	 * Compared with a file's first bytes as ints from 0 to 255, the range InputStream.read
	 * returns.
	 */
	private final int[] BYTE_ORDER_MARK = { 239, 187, 191 };
	
	private boolean printDoc(String fileName, PrintService ps){
		// On Windows the Java print service API is used; on other systems the file is passed to
		// the lp command.
		if (isWindows()){
			try{
				DocFlavor[] docFlavor = ps.getSupportedDocFlavors();
	
				log("Supported flavors:");
				for (int i = 0; i < docFlavor.length ; i++){
					log(docFlavor[i].toString());
				}
				DocFlavor flavor = null;
				// Only text files try the UTF-8 plain-text flavor; if the service lacks it, the
				// mark is stripped in place so the autosense flavor below gets the text without
				// it.
				if (fileName.endsWith("txt")){
					flavor = DocFlavor.INPUT_STREAM.TEXT_PLAIN_UTF_8;
					//if UTF8 is not supported, check for byte order mark
					if (!ps.isDocFlavorSupported(flavor)){
						File bomFile = new File(fileName);
						if (startsWithBOM(bomFile)){
							log("Strip Byte Order Mark from UTF8 file");
							stripBomFrom(fileName);
						}	
					}
				}
				// Non-text files, and services without UTF-8 text, fall back to AUTOSENSE, which
				// lets the service detect the format.
				if ((flavor !=null) && (ps.isDocFlavorSupported(flavor))){
					log("Flavor Text Plain UTF8 supported!");								
				} else{
					flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
					log("Flavor Text Plain UTF8 NOT supported");								
				}
					
				try (FileInputStream fInput = new FileInputStream(fileName)){
					DocPrintJob pj = ps.createPrintJob();
					Doc doc = new SimpleDoc(fInput, flavor, null);
					pj.print(doc, null);
					return true;
				}
			}catch (FileNotFoundException e1){
				log("File "+ fileName +" not found: ", e1);
			}catch (PrintException e){
				log("Error printing report " + fileName, e);
			}catch (Exception e){
				log("Error printing " + fileName, e);
			}
		}else { 
			try {
				String[] cmd = new String[4];
				cmd[0] = "lp";
				cmd[1] = "-d";
				cmd[2] = ps.getName();
				cmd[3] = fileName;
				// Runs lp -d with the service name and waits for it; success means exit status 0,
				// and the arguments are passed separately, not through a shell.
				return Runtime.getRuntime().exec(cmd).waitFor() == 0;
			}catch (Exception ex){
				log("Error printing report " + fileName, ex);
			}
		}
		return false;
	}	
	
	/**
	 * Set to false once the dialogs are built for the first text report.
	 */
	boolean firstTime = true;
	

	/**
	 * Stays true until the native libraries load; it controls both loading and the native shutdown
	 * in cleanup.
	 */
	boolean firstTimeGXR = true;
	Dialog m_Frame;
	Frame m_Frame1;
	CheckboxGroup cg1 = new CheckboxGroup(); 
	Checkbox defaultPrinter;
	/**
	 * Shares cg1 with defaultPrinter, so selecting one clears the other.
	 */
	Checkbox otherPrinter = new Checkbox("Other printer:", cg1, false);
	/**
	 * Passes checkbox changes on to changeOtherPrinterText.
	 */
	SelectOtherPrinter sl = new SelectOtherPrinter(this);
	Choice ch = new Choice();
	Dialog m_Frame2;
	/**
	 * Name picked in the second dialog; empty until its Ok is pressed.
	 */
	String selectedPrinter = "";
	
	private void initPrinterDialog(String printerRule){
		
		// Modal, so setVisible(true) in showPrinterDialog blocks printReport until Ok hides the
		// dialog.
		m_Frame = new Dialog( m_Frame1, "Select Printer" , true);	

		m_Frame.setSize( 550, 180 );
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension fdim = m_Frame.getSize();
		// Centers the dialog: a 1920x1080 screen and a 550x180 size give position (685, 450); pack
		// later may change the size without re-centering.
		m_Frame.setLocation(( dim.width - fdim.width )/2,( dim.height - fdim.height )/2);
		
		m_Frame.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		Label l1 = new Label("The application is trying to print a form named "+ printerRule +". Please select the printer you want this form to be printed on");		
		Button ok = new Button("Ok");

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;

		m_Frame.add(l1, constraints);

		// Must run before the default key is read below, since it puts that entry into printers.
		java.security.AccessController.doPrivileged(
				new java.security.PrivilegedAction(){
					public Object run(){
						getDefaultPrinter();
						return null;
					}
				}
		);
		PrintService ps = (PrintService)printers.get("##GXDefaultPrinter##");

		defaultPrinter = new Checkbox("Your default printer: "+ps.getName(), cg1, true);

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.WEST;

		m_Frame.add(defaultPrinter, constraints);

		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		// Adds 500 pixels of internal width to the other-printer checkbox, leaving room for the
		// printer name appended to its label later.
		constraints.ipadx = 500;
		constraints.anchor = GridBagConstraints.WEST;

		m_Frame.add(otherPrinter, constraints);

		
		defaultPrinter.addItemListener(sl);
		otherPrinter.addItemListener(sl);
		
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.ipadx = 40;

		m_Frame.add(ok, constraints);

		ok.addActionListener(new GXAction());
		m_Frame.pack();
		m_Frame.setResizable(false);
					
		m_Frame.addWindowListener(new WPWindowListener());


		//Other Printer Dialog
		m_Frame2 = new Dialog(m_Frame, "Select Other Printer", true);

		m_Frame2.setSize(550, 180);
		Dimension dim1 = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension fdim1 = m_Frame2.getSize();
		m_Frame2.setLocation((dim1.width - fdim1.width) / 2,(dim1.height - fdim1.height) / 2);

		m_Frame2.setLayout(new GridBagLayout());
		GridBagConstraints constraints1 = new GridBagConstraints();

		// Fills both the choice list and the printers table with every print service.
		java.security.AccessController.doPrivileged(
				new java.security.PrivilegedAction(){
					public Object run(){
						loadAllPrinters();
						return null;
					}
				}
		);

		constraints1.gridx = 0;
		constraints1.gridy = 0;
		constraints1.gridwidth = 1;
		constraints1.gridheight = 1;
		
		m_Frame2.add(ch, constraints1);

		Button ok1 = new Button("Ok");
		constraints1.gridx = 0;
		constraints1.gridy = 1;
		constraints1.gridwidth = 1;
		constraints1.gridheight = 1;
		constraints1.anchor = GridBagConstraints.CENTER;
		constraints1.ipadx = 40;
		m_Frame2.add(ok1, constraints1);
		ok1.addActionListener(new GXAction1());

		m_Frame2.pack();
		m_Frame2.setResizable(false);
		m_Frame2.addWindowListener(new WPWindowListener());

	}

	private void showPrinterDialog(String printerRule){
		// Resets the choice to the default printer on every showing, so printerToUse keeps the
		// default key unless the user switches.
		defaultPrinter.setState(true);
		cg1.setSelectedCheckbox(defaultPrinter); 
		m_Frame.setVisible(true);		
	}

	public void changeOtherPrinterText(ItemEvent ev){
		// Showing the modal second dialog blocks here until its Ok stores selectedPrinter; the
		// label and printerToUse then take that name, and choosing the default checkbox restores
		// the default key.
		if (cg1.getSelectedCheckbox().equals(otherPrinter)){
			m_Frame2.setVisible(true);
			otherPrinter.setLabel("Other printer: "+selectedPrinter);
			printerToUse = selectedPrinter;
		}else{
			printerToUse = "##GXDefaultPrinter##";
		}
	}
	
	/** Creates a file log to debug report builder 
	 * 
	 */
	private void createLogFile() {
		try{
			String logFileName = getLogFileName();
			// The log file joins the temp list, so it is deleted, or deferred to JVM exit, at the
			// first cleanup.
			tempFiles.add(logFileName);
			log = Logger.getLogger( Printer.class.getName() );
			log.setLevel(Level.ALL);
			log.addHandler( new FileHandler( logFileName ) );
		} catch (Throwable ex){
			ex.printStackTrace();
		}
	}

	/** Returns log file name
	 */
	private String getLogFileName() {
		// The millisecond timestamp keeps the log names of separate runs apart.
		return getTempDirectory()+ File.separator + "log" + System.currentTimeMillis() + ".log";
	}

	/** Logs the string  
	 * @param text
	 */
	private void log(String text){
		// Messages logged at Level.ALL pass the logger only because createLogFile set its level to
		// ALL as well.
		log.log(Level.ALL, text);
	}
	
	/** Logs the string and the stack trace to log file  
	 * @param text
	 */
	private void log(String text, Throwable t){
		log.log(Level.ALL, text, t);
	}
	
	public void init() {
		tempFiles = new ArrayList<String>();
		createLogFile();
		// Only set to true here; isReady reports it.
		isReady = true;
	}
	
	/** Performs the necessary cleaning task:
	 *  - delete all temporary files
	 *  - shut down report builder
	 */
	private void cleanup() {
		deleteTempFiles();
		// The native shutdown is skipped until the libraries are loaded, because native methods
		// cannot be called before then.
		if (!firstTimeGXR)
			cleanupReportBuilder();
	}

	class GXAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{			
			// Hiding the modal dialog lets the blocked setVisible call in showPrinterDialog
			// return.
			m_Frame.setVisible(false);
		}
	}

	class GXAction1 implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{			
			// Stores the name before hiding, so changeOtherPrinterText reads it once its blocked
			// setVisible returns.
			selectedPrinter = ch.getSelectedItem();
			m_Frame2.setVisible(false);
		}
	}

	/**
	 * Its closing handler is empty, so the window close button hides neither dialog; only the Ok
	 * buttons do.
	 */
	class WPWindowListener extends WindowAdapter{
		public void windowClosing( WindowEvent e ){		
		}
	}
	
	class SelectOtherPrinter implements ItemListener
	{
		private Printer printer;
		public SelectOtherPrinter(Printer printer) {
			this.printer = printer;
		}
		
		public void itemStateChanged( ItemEvent ev ){
			printer.changeOtherPrinterText(ev);
		}

	}
}
