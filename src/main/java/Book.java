import com.siemens.mp.game.Light;
import com.siemens.mp.gsm.Call;
import com.siemens.mp.gsm.SMS;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Implements e-book reader application.
 */
public class Book extends MIDlet implements CommandListener, Runnable {
	/** True when books are padded with 0x1A bytes at the end. */
	public static boolean trailingPadding;
	/** Flag set while the editor is used to compose an SMS. */
	public static boolean smsMode = false;
	/** Phone number to send the composed SMS to. */
	public String smsNumber = null;
	/** Parts of the SMS text to send. */
	public static String[] smsParts;
	/** Number of SMS parts to send. */
	public static int smsPartCount = 0;
	/** Count of messages sent. */
	public int smsSentCount = 0;
	/** Flag set when the SMS text is written before a recipient is chosen. */
	public static boolean composingSms = false;
	/** Text box for a new contact. */
	public TextBox newNumberBox = null;
	/** Phone numbers found in the current page. */
	public Vector foundNumbers;
	/** Name of the help file bundled with the application. */
	public static String defaultFileName = "Readme.1.4.txt";
	/** Path of the help file. */
	public static String defaultPath = defaultFileName;
	/** Charset map read from the application property "Charset-map". */
	public static String charsetMap;
	/** List to select the character set. */
	public List charsetList = null;
	/** Charset to use when reading books. */
	public static String charsetName = "Automatic";
	/** Form to enter download parameters. */
	public static Form downloadForm = null;
	/** Screen displayed when file access is denied. */
	public Displayable errorScreen = null;
	/** Path of file to move or copy. */
	public String cutPath = null;
	/** Flag set when moving (as opposed to copying). */
	public boolean cutMode = false;
	/** Form asking whether to save changes when leaving the editor. */
	public static Form saveForm = null;
	/** Full-screen text box used for the note editor and SMS. */
	public static TextBox editBox = null;
	/** Page text being edited. */
	public TextBuffer textState;
	/** Commands to display in edit box. */
	public static final String[] editMenu = {"Save", "Cancel", "Mark", "Cut", "Copy"};
	/** Text currently in clipboard. */
	public String clipboardText = null;
	/** Edited text kept while asking whether to save. */
	public String editedText = null;
	/** Command to paste contents of clipboard. */
	public Command pasteCommand;
	/** Flag set when 'Paste' menu item enabled. */
	public boolean pasteEnabled = false;
	/** Maximum length for editor screen. */
	public int maxTextLength = 512;
	/** Topmost directory item in file selection list. */
	public static String rootPath = "a:\\";
	/** Flag set when MMC detected. */
	public boolean hasMmc = false;
	/** True when MMC presence is known. */
	public boolean storageChecked = false;
	/** Folder of the application storage. */
	public static String storageRoot;
	/** Path to folder whose files to list in file selection box. */
	public String currentPath;
	/** Previously listed folder. */
	public String previousPath;
	/** Warning displayed before deleting file. */
	public Form deleteForm = null;
	/**
	 * Text box to enter a new file name.
	 */
	public TextBox renameBox = null;
	/**
	 * Name of the file being renamed, without extension.
	 */
	public String renameBase = null;
	/**
	 * File being renamed; after confirmation it holds the full path.
	 */
	public String renameFile = null;
	/**
	 * Extension of the file being renamed, including the dot.
	 */
	public String renameExt = null;
	/** Temporary storage for copying resources to files. */
	public static byte[] ioBuffer;
	/** Persistent display-related preferences. */
	public byte[] settings = {0, 0, 0, 0, 1, 1, 0, 0, 0, 0};
	/** Names of the settings shown in the setup list. */
	public static final String[] settingNames = {
		"Bold font",
		"Large font",
		"Line space",
		"Line scroll",
		"Scrollbar",
		"Smart format",
		"Book format",
		"Slideshow effect",
		"Margins"
	};
	/** Selected color set. */
	public static int colorSet;
	/** Flag used only with search box. */
	public static boolean matchCase = false;
	/** Input constraints for file name boxes. */
	public int inputMode = TextField.URL;
	/** Main menu commands. */
	public static final String[] mainMenu = {
		"File...",
		"Add bookmark",
		"Search...",
		"Go to...",
		"Edit...",
		"Send SMS...",
		"Help",
		"Exit",
		"Setup..."
	};
	/**
	 * Shared OK command.
	 */
	public Command okCommand;
	/**
	 * Shared Cancel command.
	 */
	public Command cancelCommand;
	/** Reference needed for getAppProperty(). */
	public static Book instance;
	/** Current display, set at startup. */
	public Display display;
	/** Text reader component, the main screen of the application. */
	public BookReader reader = null;
	/** Text box to prompt for text to find. */
	public TextBox searchBox = null;
	/** Text box to enter page number to go to. */
	public TextBox pageBox = null;
	/** List to select phone number. */
	public List callList = null;
	/** Text box to prompt for name of file or URL of web page to download. */
	public TextBox fileNameBox = null;
	/** Last file opened. */
	public String currentFile = null;
	/** List of recently opened files. */
	public Vector recentFiles = new Vector();
	/** List of recently searched strings. */
	public Vector searchHistory = null;
	/** List of bookmarks, each bookmark referring to a page in the file. */
	public List bookmarkList = null;
	/** List of files in a folder. */
	public List fileList = null;
	/** List of links found in the current page. */
	public List downloadList = null;
	/** List of setup options. */
	public List setupList = null;
	/** List of options for 'Go to' dialog. */
	public List gotoList = null;
	/** Flag set while a search is running. */
	public volatile boolean searchRunning = false;
	/** Computes page to go to during search. */
	public SearchForm searchTask;
	/** Flag indicating that a page download is running. */
	public volatile boolean downloadPending = false;
	/**
	 * Running page download, null when none.
	 */
	public PageDownloader downloader;
	/**
	 * Link targets matching the rows of downloadList.
	 */
	public Vector downloadNames;
	/**
	 * URL offered in the download form.
	 */
	public String downloadUrl = "http://";
	/**
	 * Base URL for relative link names, or null.
	 */
	public String downloadBase;
	/** Image displayed for directories. */
	public Image folderIcon;
	/**
	 * Image for shortcut entries such as the memory card and the storage folder.
	 */
	public Image shortcutIcon;
	/** Flag set when screen is higher than 128 pixels. */
	public static boolean largeScreen = false;
	/** Flag set when root folder shows only the configured folders. */
	public static boolean configuredFoldersOnly = true;
	/** Accessible folders read from Java properties. */
	public static Vector pathList = new Vector();
	/** True to list the application storage among root folders. */
	public boolean showStorage = false;
	/** Maximum size of recent files list. */
	public int maxRecent = 8;
	/** Time of last user interaction, used to determine when to turn off backlight. */
	public long lastActivity = 0L;
	/** Flag set while backlight thread runs. */
	public boolean lightOn = false;
	/** Form to display information message. */
	public Form infoForm = null;
	/** True when searching forward, false when searching backward. */
	public static boolean searchForward = true;
	/** Options offered in 'Go to' command. */
	public static final String[] gotoOptions = {
		"First page",
		"Bookmark",
		"Page number...",
		"Furthest read",
		"Last page",
		"Random page",
		"Slide show"
	};
	/** Line space selected in setup list. */
	public byte lineSpacing;
	/** Characters ending a URL. */
	public static final char[] urlDelimiters = { '"', '\t', ' ', '\r', '\n', '\'', 0 };
	/**
	 * First page number offered in the download form, as text.
	 */
	public static String downloadFirstPage;
	/** Commands shown for a folder containing files. */
	public static final String[] fileCommands = {
		"New...", "Move", "Copy", "Paste", "Delete", "Rename", "Cancel", "Capacity", "Help", "Exit", "Download..."
	};
	/** Commands shown for a folder containing only folders. */
	public static final String[] folderCommands = { "New...", "Paste", "Cancel", "Capacity", "Help", "Exit", "Download..." };
	/** Commands displayed at the root folder list. */
	public static final String[] minimalCommands = { "Cancel", "Capacity", "Help", "Exit" };
	/** Cached names of entries in listed folder. */
	public String[] cachedEntries = null;
	/** Position in edit box when Mark command invoked. */
	public int markPos;

	/** Starts application execution. */
	public final void startApp() {
		System.gc();
		storageRoot = getAppProperty("storage");
		// The storage property is used only on OS versions below 11 of "S5" platforms; otherwise
		// files live in ".".
		int version = Integer.parseInt(System.getProperty("com.siemens.OSVersion"));
		String platform = System.getProperty("microedition.platform");
		if (version >= 11 || storageRoot == null || !platform.startsWith("S5")) {
			storageRoot = ".";
		}
		okCommand = new Command("OK", Command.OK, 0);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		initEditor();
		try {
			folderIcon = Image.createImage("/res/folder.png");
			shortcutIcon = Image.createImage("/res/shcut.png");
		}
		catch (Exception e) { }
		ioBuffer = new byte[4096];
		Displayable startScreen;
		display = Display.getDisplay(this);
		try {
			previousPath = currentPath = storageRoot;
			reader = new BookReader();
			// Large screens start with line space 2 and the slideshow effect on. Saved
			// preferences, loaded next, override these.
			largeScreen = reader.getHeight() > 128;
			if(largeScreen) {
				settings[2] = 2;
				settings[7] = 1;
			}
			loadPrefs();
			reader.applySettings(settings);
			addMenuCommands(mainMenu, mainMenu.length, reader);
			searchTask = new SearchForm();
			showGotoList();
			String temp = getAppProperty("path");
			if(temp == null) {
				temp = "a:\\Misc;a:\\Text";
			}
			// pathList comes from the "path" property, with folders separated by ';'.
			pathList = splitString(temp, ';', 0);
			if(largeScreen) {
				currentPath = rootPath;
				// Large screens start at the drive root and use a fixed storage folder. Small
				// screens list the storage folder among the root entries.
				storageRoot = "a:\\System\\java\\46479";
				inputMode = TextField.ANY;
			} else {
				showStorage = true;
				configuredFoldersOnly = true;
				storageChecked = true;
			}
			wakeLight();
			boolean isRecentFile = recentFiles.size() > 0;
			if(isRecentFile) {
				temp = (String)recentFiles.firstElement();
				currentFile = temp;
				temp = parentFolder(temp);
				if(temp == null) {
					if (largeScreen) {
						temp = rootPath;
					} else {
						temp = storageRoot;
					}
				} else if(largeScreen) {
					// A book on the memory card adds its folders and makes "4:\" the root.
					if(temp.startsWith("4:\\")) {
						addMmcPaths();
						rootPath = "4:\\";
					}
					if(temp.equals(rootPath) == false) {
						// The top folder of the book moves to the front of pathList, e.g.
						// "a:\Text" for "a:\Text\b.txt".
						moveToFront(pathList, driveRoot(currentFile));
					}
				}
				currentPath = temp;
				previousPath = temp;
				if(currentPath.equals(storageRoot)) {
					showStorage = true;
				}
			} else {
				// On first start the help file is copied from the jar and becomes the first recent
				// file.
				addRecent(ensureDefaultFile());
			}
			if(showStorage) {
				// Inserted after moveToFront so the storage entry stays first.
				pathList.insertElementAt("a:\\<storage>", 0);
			}
			reader.openBook(currentFile);
			startScreen = reader;
		} catch (SecurityException se) {
			// Kept in errorScreen so commandAction routes its commands.
			startScreen = errorScreen = showAccessWarning();
		}
		startScreen.setCommandListener(this);
		display.setCurrent(startScreen);
	}

	/** Adds the folders of the memory card to the folder list. */
	public final void addMmcPaths() {
		hasMmc = true;
		pathList.addElement("4:\\Misc");
		pathList.addElement("4:\\Text");
		storageChecked = true;
	}

	/** Instantiates a new Book object. */
	public Book() {
		instance = this;
	}

	/** Requests application shutdown. */
	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/** Pauses the application. */
	public final void pauseApp() {
		notifyPaused();
	}

	/** Returns contents of file, or an empty array if it cannot be read. */
	public static byte[] readFile(String name) {
		// Any failure yields an empty array, never null.
		byte[] data = new byte[0];
		PalmDocReader opener = new PalmDocReader();
		try {
			int doc = opener.open(name);
			int length = opener.getLength(doc);
			data = new byte[length];
			opener.readBytes(doc, data, 0, length);
			opener.close(doc);
		} catch (Exception e) { }
		return data;
	}

	/** Writes data to file at given offset, optionally deleting the old file first. */
	public static boolean writeFile(String name, byte[] data, int length, boolean deleteOld, int offset) {
		PalmDocReader opener = new PalmDocReader();
		// Failures while deleting the old file are ignored.
		if(deleteOld) {
			try {
				PalmDocReader.deleteFile(name);
			} catch (Exception e) { }
		}
		try {
			int doc = opener.open(name);
			// Offset 0 writes from the start without a seek.
			if(offset > 0) {
				opener.seek(doc, offset);
			}
			opener.write(doc, data, 0, length);
			opener.close(doc);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Copies file from jar to the specified name. */
	public final boolean loadFile(String name) throws SecurityException {
		savePosition();
		boolean success = false;
		try {
			// The resource name is the file name after the last backslash, under the jar root.
			InputStream file = getClass().getResourceAsStream("/" + fileNameOnly(name));
			if(file != null) {
				byte[] buffer = ioBuffer;
				PalmDocReader output = new PalmDocReader();
				int chunk, doc = output.open(name);
				// read() may return less than a full buffer before the end of the stream
				while((chunk = file.read(buffer)) > 0) {
					output.write(doc, buffer, 0, chunk);
				}
				file.close();
				output.close(doc);
				success = true;
			}
		}
		catch (SecurityException e) {
			// SecurityException propagates so startup can show the access warning; read errors
			// just return false.
			throw e;
		} catch (IOException ioException) { }
		return success;
	}

	/** Returns false if file doesn't exist. */
	public static boolean fileExists(String name) {
		try {
			return PalmDocReader.fileExists(name) >= 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** Turn on backlight for at least 20 seconds. */
	public final void wakeLight() {
		lastActivity = System.currentTimeMillis();
		if(lightOn == false) {
			Light.setLightOn();
			lightOn = true;
			new Thread(this).start();
		}
	}

	/**
	 * Runs either the backlight timer, for the thread wakeLight starts with lightOn set, or the
	 * setup polling loop, for the thread showSetup starts with lightOn cleared. The choice is made
	 * once, when the thread starts.
	 */
	public final void run() {
		if(lightOn) {
			// Polls every 2 seconds, so the light goes off 20 to 22 seconds after the last
			// wakeLight call.
			while(System.currentTimeMillis() - lastActivity < 20000L) {
				try { Thread.sleep(2000L); } catch (Exception e) { }
			}
			Light.setLightOff();
			lightOn = false;
			return;
		}
		runSetupLoop();
	}

	/** Selects the next available color set. */
	public final void cycleColorSet() {
		// Wraps to 0 when no property exists for the next index; with sets 0 to 2 defined, 2 steps
		// to 0.
		if(readColorSet(++colorSet) == null) {
			colorSet = 0;
		}
		reader.applySettings(settings);
		savePrefs(false);
	}

	/** Returns path of existing file, trying with ".txt" appended first, or null. */
	public static String resolveTextFile(String path) {
		String fullName = path;
		// Tries "book.txt" first, then "book" itself.
		if(fullName.endsWith(".txt") == false) {
			fullName += ".txt";
		}
		String result = null;
		if(fileExists(fullName)) {
			result = fullName;
		} else if(fileExists(path)) {
			result = path;
		}
		return result;
	}

	/** Returns file name after the last '/', without extension of a known file type. */
	public static String baseName(String path) {
		// Only '/' separates folders here, so backslash paths keep their folder. "a:\Text\b.txt"
		// gives "a:\Text\b" when its type is known, which puts bookmark files next to the book.
		int lastSlash = path.lastIndexOf('/');
		if(lastSlash < 0) {
			lastSlash = 0;
		} else {
			lastSlash++;
		}
		String base = path.substring(lastSlash);
		int ext = base.lastIndexOf('.');
		// Only a three-letter extension of a type PalmDocReader knows is removed.
		if((ext == base.length() - 4) && (PalmDocReader.getFileType(base) >= 0)) {
			base = base.substring(0, ext);
		}
		return base;
	}

	/** Returns name of bookmark file for given path. */
	public static String bookmarkFile(String path) {
		return baseName(path) + ".bmk";
	}

	/** Removes folder from path. */
	private final String fileNameOnly(String path) {
		int slash = path.lastIndexOf('\\');
		// A backslash at index 0 is kept.
		if(slash > 0) {
			path = path.substring(slash + 1);
		}
		return path;
	}

	/** Move specified entry to the top of the vector. */
	public final void moveToFront(Vector list, Object item) {
		int itemPos = list.indexOf(item);
		if(itemPos == 0) {
			return;
		} else if(itemPos > 0) {
			list.removeElementAt(itemPos);
		}
		list.insertElementAt(item, 0);
	}

	/** Returns first folder level of path, including drive. */
	private final String driveRoot(String path) {
		// Searching from index 3 skips the drive prefix: "a:\Text\b.txt" gives "a:\Text".
		int end = path.indexOf('\\', 3);
		if(end > 0) {
			path = path.substring(0, end);
		}
		return path;
	}

	/** Builds text for screen's title strip. */
	public final String titleWithFile(String title) {
		String name = baseName(currentFile);
		// baseName keeps backslash folders, so fileNameOnly strips them for the title.
		return title + " [" + fileNameOnly(name) + "]";
	}

	/** Shows the page at the current offset again. */
	public final void savePosition() {
		if(reader != null) {
			int offset = reader.getOffset();
			reader.showPage(offset);
		}
	}

	/** Writes list of strings to single file with "|" delimiters. */
	public final void writeList(Vector names, String path) {
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < names.size(); i++) {
			buffer.append((String)names.elementAt(i));
			buffer.append('|');
		}
		// The terminator lets splitString stop after the last '|'. A name containing '|' would be
		// split on reading.
		buffer.append('\0');
		byte[] data = BookReader.encodeWide(buffer.toString());
		writeFile(path, data, data.length, false, 0);
	}

	/** Splits string at delimiter, starting at offset and stopping at '\0'. */
	public static Vector splitString(String allNames, char delimiter, int offset) {
		Vector strings = new Vector();
		int end, length = allNames.length();
		// Empty segments between delimiters are kept, but a trailing delimiter adds none: "a;;b;"
		// gives "a", "", "b". A '\0' at the start of a segment ends the scan, as written by
		// writeList.
		for(int start = offset; (start < length) && (allNames.charAt(start) != '\0'); start = end + 1) {
			if((end = allNames.indexOf(delimiter, start)) < 0) {
				end = length;
			}
			strings.addElement(allNames.substring(start, end));
		}
		return strings;
	}

	/** Returns list of strings read from file, converting from UTF-16 if required or if header found. */
	public static Vector readList(String path, boolean wide) {
		byte[] data = readFile(path);
		// A leading FF FE byte pair marks UTF-16 text; offset 1 then skips the first decoded
		// character.
		boolean ff = (data.length > 1) && ((data[0] & 0xFF) == 0xFF) && ((data[1] & 0xFF) == 0xFE);
		return splitString((wide | ff)? BookReader.decodeWide(data): new String(data), '|', ff? 1: 0);
	}

	/** Returns the value between the '=' following offset and the next ';', or null. */
	public static String findValue(String all, int offset) {
		String result = null;
		int start = all.indexOf('=', offset);
		if(start >= 0) {
			int end = all.indexOf(';', start);
			if(end > start) {
				result = all.substring(start + 1, end);
			}
		}
		return result;
	}

	/** Returns charset for selected charset name or current locale. */
	public static String findCharset() {
		String result = null;
		String name = charsetName;
		if(name.equals("Automatic")) {
			name = "%" + System.getProperty("microedition.locale");
		}
		int start = charsetMap.indexOf(name);
		if(start >= 0) {
			// start - 1 makes findValue pick the '=' just before a name found as a value. In
			// "%xx=Y;" the name "Y" is at 4, and the search from 3 returns "Y". The key "%xx" at 0
			// finds the same '=' from -1.
			result = findValue(charsetMap, start - 1);
		}
		return result;
	}

	/** Reads preferences and list of recent files. */
	private final void loadPrefs() {
		charsetMap = getAppProperty("Charset-map");
		if(charsetMap == null) {
			charsetMap = "";
		}
		charsetName = "Automatic";
		Vector list = readList("prefs.cfg", false);
		if(list.size() > 0) {
			String s = (String)list.elementAt(0);
			// The first entry is the charset name unless it starts with a digit, in which case it
			// is already the settings string.
			if(Character.isDigit(s.charAt(0)) == false) {
				charsetName = s;
				list.removeElementAt(0);
			}
		}
		if(list.size() > 0) {
			String s = (String)list.elementAt(0);
			int length = settings.length;
			// The settings string holds one digit per settings byte, followed by the color set
			// digit: ten digits then "2" for color set 2. A shorter string updates only the
			// leading bytes.
			if(s.length() < length) {
				length = s.length();
			}
			for(int i = 0; i < length; i++) {
				settings[i] = (byte)(s.charAt(i) - '0');
			}
			if(length < s.length()) {
				colorSet = s.charAt(length) - '0';
			}
			list.removeElementAt(0);
		}
		boolean corrupt = false;
		// Only leading missing files are dropped, and the list is saved again if any were.
		while((list.size() > 0) && (fileExists((String)list.elementAt(0)) == false)) {
			list.removeElementAt(0);
			corrupt = true;
		}
		recentFiles = list;
		if(corrupt) {
			savePrefs(true);
		}
	}

	/** Saves preferences and, if files is true, the list of recently opened files. */
	public final synchronized void savePrefs(boolean files) {
		byte[] data = new byte[2048];
		int pos = 0;
		byte[] plain = charsetName.getBytes();
		// Large screens write UTF-16 with an FF FE mark. The separators and digits below are
		// written as a byte followed by a zero byte, e.g. '|' as 7C 00.
		if(largeScreen) {
			data[pos++] = (byte)0xFF;
			data[pos++] = (byte)0xFE;
			plain = BookReader.encodeWide(charsetName);
		}
		System.arraycopy(plain, 0, data, pos, plain.length);
		pos += plain.length;
		data[pos++] = '|';
		if(largeScreen) {
			data[pos++] = 0;
		}
		for(int i = 0; i < settings.length; i++) {
			data[pos++] = (byte)('0' + settings[i]);
			if(largeScreen) {
				data[pos++] = 0;
			}
		}
		data[pos++] = (byte)('0' + colorSet);
		if(largeScreen) {
			data[pos++] = 0;
		}
		data[pos++] = '|';
		if(largeScreen) {
			data[pos++] = 0;
		}
		if(files) {
			String name;
			for(int i = 0; i < recentFiles.size(); i++) {
				name = (String)recentFiles.elementAt(i);
				plain = largeScreen? BookReader.encodeWide(name): name.getBytes();
				char start = name.charAt(0);
				// small screens store only paths relative to the storage folder
				if((largeScreen == false) && ((start == '/') || (start == '\\') || (name.startsWith("a:")))) {
					continue;
				}
				System.arraycopy(plain, 0, data, pos, plain.length);
				pos += plain.length;
				data[pos++] = '|';
				if(largeScreen) {
					data[pos++] = 0;
				}
			}
			// The '\0' ending the list for splitString is written only when the file list is
			// saved.
			data[pos++] = 0;
			if(largeScreen) {
				data[pos++] = 0;
			}
		}
		writeFile("prefs.cfg", data, pos, false, 0);
	}

	/** Returns name and URL pairs given with property names URL-n. */
	public final Vector readUrlProperties() {
		Vector pairs = new Vector();
		for(int i = 1; i < 9; i++) {
			// Reads URL-1 to URL-8. Each "name=url" value adds the name, then the URL, so a name
			// at index i has its URL at i + 1.
			String value = getAppProperty("URL-" + i);
			if(value != null) {
				int end = value.indexOf('=');
				if(end > 0) {
					pairs.addElement(value.substring(0, end));
					pairs.addElement(value.substring(end + 1));
				}
			}
		}
		return pairs;
	}

	/** Shows infoForm with title and message. */
	public final Displayable createInfoForm(String title, String msg) {
		infoForm = new Form(title);
		infoForm.append(msg);
		infoForm.addCommand(okCommand);
		return infoForm;
	}

	/** Prepare text box for file name. */
	private final Displayable showTextInput(String title, String name) {
		if(fileNameBox == null) {
			// Created once; later calls change only the title and, when name is not null, the
			// text.
			fileNameBox = new TextBox("", null, 100, inputMode);
			fileNameBox.addCommand(okCommand);
			fileNameBox.addCommand(new Command("Cancel", Command.CANCEL, 1));
			addShortcutCommands(fileNameBox);
		}
		fileNameBox.setTitle(title);
		if(name != null) {
			fileNameBox.setString(name);
		}
		display.setCurrent(fileNameBox);
		fileNameBox.setCommandListener(this);
		return fileNameBox;
	}

	/** Adds path to front of recent files list. */
	public final void addRecent(String path) {
		currentFile = path;
		synchronized(recentFiles) {
			int index = recentFiles.indexOf(path);
			// Already first: nothing changes and nothing is saved.
			if(index == 0) {
				return;
			} else if(index > 0) {
				recentFiles.removeElementAt(index);
			}
			recentFiles.insertElementAt(path, 0);
			int length = recentFiles.size();
			// Keeps at most maxRecent entries by dropping the oldest.
			if(length > maxRecent) {
				recentFiles.removeElementAt(length - 1);
			}
			savePrefs(true);
		}
	}

	/** Removes path from recent files list and saves the list. */
	public final void removeRecent(String path) {
		// Index 0 is never removed here.
		int index = recentFiles.indexOf(path);
		if(index > 0) {
			recentFiles.removeElementAt(index);
			savePrefs(true);
		}
	}

	/** Opens file after saving bookmarks of the current one. */
	public final void openFile(String path) {
		reader.flushBookmarks();
		addRecent(path);
		reader.openBook(path);
	}

	/** Receives result from searchTask. */
	public final synchronized void onSearchDone(SearchForm sender, String query, int offset, boolean cancelled) {
		if(offset >= 0) {
			reader.showPage(offset);
			display.setCurrent(reader);
		} else if(cancelled) {
			display.setCurrent(reader);
		} else {
			searchBox.setTitle("Not found");
			display.setCurrent(searchBox);
		}
		wakeLight();
		searchRunning = false;
	}

	/** Searches for text in search box in given direction, or shows search box. */
	public final Displayable searchNext(int direction) {
		if(direction != 0) {
			// Direction 0 keeps the previous direction.
			searchForward = direction > 0;
		}
		if(searchBox != null) {
			String text = searchBox.getString();
			if(text.length() > 0) {
				int offset = reader.getOffset();
				if(searchForward) {
					// Forward search starts after the current page so its own match is not found
					// again; backward search starts one character before the page.
					if(reader.currentPage.end > offset) {
						offset = reader.currentPage.end;
					}
				} else if(offset > 0) {
					offset--;
				}
				savePosition();
				searchTask.startSearch(text, currentFile, offset, searchForward);
				searchRunning = true;
				display.setCurrent(searchTask);
				return null;
			}
		}
		return showSearchBox();
	}

	/** Updates title of search dialog to indicate whether searching for case-matching string. */
	public final void updateSearchTitle() {
		String title = "Find " + (matchCase?
			"(Match case)": "");
		searchBox.setTitle(title);
	}

	/** Prepare search dialog with recently searched strings. */
	public final Displayable showSearchBox() {
		if(searchHistory == null) {
			searchHistory = readList("srch.cfg", true);
		}
		int length = searchHistory.size();
		searchBox = new TextBox("", null, 80, TextField.ANY);
		Command searchCommand = new Command("Search", Command.OK, 0);
		// Priority length + 3 places Reverse search after the history commands, which use 3 to
		// length + 1.
		Command searchReverse = new Command("Reverse search", Command.OK, length + 3);
		searchBox.addCommand(searchCommand);
		searchBox.addCommand(new Command("Search Name", Command.OK, 1));
		String text = (matchCase?
			"Ignore case":
			"Match case");
		searchBox.addCommand(new Command(text, Command.OK, 2));
		searchBox.addCommand(searchReverse);
		searchBox.addCommand(cancelCommand);
		if(length > 0) {
			text = (String)searchHistory.elementAt(0);
			searchBox.setString(text);
			for(int i = 1; i < length; i++) {
				// Older searches become commands labelled in quotes; handleSearchCommand strips
				// the first and last character to restore the text.
				text = "\"" + (String)searchHistory.elementAt(i) + "\"";
				Command copyPaste = new Command(text, Command.OK, i + 2);
				searchBox.addCommand(copyPaste);
			}
		}
		updateSearchTitle();
		display.setCurrent(searchBox);
		searchBox.setCommandListener(this);
		return null;
	}

	/**
	 * Moves the text in the search box to the front of the history.
	 */
	private final void recordSearch() {
		String term = searchBox.getString();
		searchHistory.removeElement(term);
		searchHistory.insertElementAt(term, 0);
		// Keeps the six most recent searches.
		if(searchHistory.size() > 6) {
			searchHistory.removeElementAt(6);
		}
	}

	/** Handles commands of the search box. */
	private final Displayable handleSearchCommand(String command) {
		// Labels are compared by reference, so commands must carry these same literals.
		if((command == "Search") || (command == "Reverse search")) {
			recordSearch();
			writeList(searchHistory, "srch.cfg");
			return searchNext((command == "Search")? 1: -1);
		} else if(command == "Cancel") {
			return reader;
		} else if(command == "Search Name") {
			Vector nameParts = splitString(searchBox.getString().toLowerCase(), ' ', 0);
			String searchText = "";
			String name;
			for(int i = 0; i < nameParts.size(); i++) {
				name = (String)nameParts.elementAt(i);
				if(name.length() == 0) {
					continue;
				}
				// "john  smith" becomes "John Smith"; empty parts from repeated spaces are
				// skipped.
				searchText += " " + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			}
			searchBox.setString(searchText.length() > 0? searchText.substring(1): "");
			matchCase = true;
			return handleSearchCommand("Search");
		} else if(command == "Match case" || (command == "Ignore case")) {
			matchCase = !matchCase;
			recordSearch();
			return showSearchBox();
		} else {
			searchBox.setString(command.substring(1, command.length() - 1));
			recordSearch();
			return showSearchBox();
		}
	}

	/** Shows go-to list. */
	private final Displayable showGotoList() {
		if(gotoList == null) {
			gotoList = new List("", Choice.IMPLICIT, gotoOptions, null);
			gotoList.addCommand(cancelCommand);
		}
		gotoList.setTitle("Go to");
		// Preselects "Bookmark".
		gotoList.setSelectedIndex(1, true);
		return gotoList;
	}

	/** Process selection in 'Go to' list. */
	private final Displayable handleGotoCommand(String command) {
		if(command != "Cancel") {
			showWaiting(gotoList);
			String option = gotoList.getString(gotoList.getSelectedIndex());
			if(option == "Page number...") {
				return showPageNumberBox();
			} else if(option == "Bookmark") {
				return showBookmarks(-1);
			} else if(option == "Furthest read") {
				reader.showFurthestPage();
			} else if(option == "Last page") {
				// 128 / 2 = 64, so the page is requested 64 characters before the end of the file,
				// with 63 as the char argument.
				reader.showPageAt(BookReader.fileLength - 128 / 2,
					(char)(128 / 2 - 1));
			} else if(option == "Random page") {
				int rand = new Random().nextInt();
				// Gives an offset from 0 to fileLength - 1.
				rand = Math.abs(rand) % BookReader.fileLength;
				reader.showPageAt(rand, (char)128);
			} else if(option == "First page") {
				reader.showPage(0);
			} else if(option == "Slide show") {
				reader.lastKeyTime = System.currentTimeMillis();
				reader.startAutoScroll();
			}
			// Bookmarks are saved after every jump.
			reader.flushBookmarks();
		}
		return reader;
	}

	/** Shows list of bookmarks, or help topics when selected is -2. */
	private final Displayable showBookmarks(int selected) {
		int length = reader.bookmarks.size();
		String title = "Bookmarks";
		int page;
		String label;
		title += " (" + length + ")";
		// -2 shows help topics: labels end at the first line break, and no Add or Clear commands
		// are offered.
		if(selected == -2) {
			title = "Help topics";
		}
		bookmarkList = new List(title, Choice.IMPLICIT);
		int newline;
		for(int i = 0; i < length; i++) {
			page = reader.getBookmark(i);
			if((selected == -1) && (page == reader.selectedBookmark)) {
				selected = i;
			}
			label = reader.readPageText(page, 32);
			if((newline = label.indexOf('\n')) > 0) {
				if(selected == -2) {
					label = label.substring(0, newline);
				} else {
					// Only the first line break is turned into a space.
					label = label.substring(0, newline) + " " +
						label.substring(newline + 1);
				}
			}
			bookmarkList.append(label, null);
		}
		if(selected != -2) {
			bookmarkList.addCommand(new Command("Add", Command.OK, 0));
			if(length > 0) {
				bookmarkList.addCommand(new Command("Clear", Command.OK, 0));
				bookmarkList.addCommand(new Command("Clear all", Command.OK, 0));
			}
		}
		bookmarkList.addCommand(cancelCommand);
		if(selected >= 0) {
			bookmarkList.setSelectedIndex(selected, true);
		}
		return bookmarkList;
	}

	/** Called by commandAction when a bookmark command is selected. */
	private final Displayable handleBookmarkCommand(String command) {
		int page;
		if(command != "Cancel") {
			if(command == "Add") {
				return showBookmarks(reader.addBookmark(false));
			} else {
				int bookmark = bookmarkList.getSelectedIndex();
				page = reader.getBookmark(bookmark);
				if(command == "Clear all") {
					// "Clear all" passes page -1 to removeBookmark.
					page = -1;
					command = "Clear";
				}
				if(command == "Clear") {
					reader.removeBookmark(page, true);
					return showBookmarks(-1);
				} else {
					reader.showPage(page);
				}
			}
		}
		bookmarkList = null;
		return reader;
	}

	/** Shows setup list and starts thread watching line space changes. */
	private final Displayable showSetup() {
		setupList = new List("Setup", Choice.MULTIPLE, settingNames, null);
		// settings has one byte more than settingNames, so index 9 has no list entry and is only
		// loaded and saved.
		for(int i = 0; i < settings.length - 1; i++) {
			setupList.setSelectedIndex(i, settings[i] != 0);
		}
		setupList.set(2, "Line space: " + settings[2], null);
		setupList.addCommand(new Command("OK", Command.CANCEL, 0));
		setupList.addCommand(new Command("Charset...", Command.OK, 0));
		lightOn = false;
		lineSpacing = settings[2];
		// lightOn is cleared, so run() takes the setup loop instead of the backlight loop, and the
		// next wakeLight starts a new backlight thread.
		new Thread(this).start();
		return setupList;
	}

	/** Returns colors listed in color set property. */
	public static Vector readColorSet(int index) {
		String prefix = "color";
		// Small screens use "color-N", then "colN"; large screens use "colorN". Values are split
		// at ','.
		if(largeScreen == false) {
			prefix += "-";
		}
		String palette = instance.getAppProperty(prefix + index);
		if(palette == null) {
			if(largeScreen == false) {
				palette = instance.getAppProperty("col" + index);
			}
			if(palette == null) {
				return null;
			}
		}
		return splitString(palette, ',', 0);
	}

	/** Saves setup options or shows list of character sets. */
	private final synchronized Displayable handleSetupCommand(String command) {
		if(command == "OK") {
			showWaiting(setupList);
			for(int i = 0; i < settings.length - 1; i++) {
				settings[i] = setupList.isSelected(i)? (byte)1: 0;
			}
			// The checkbox holds only on or off; the actual spacing comes from lineSpacing as set
			// by runSetupLoop.
			settings[2] = lineSpacing;
			if(charsetList != null) {
				int charset = charsetList.getSelectedIndex();
				charsetName = charsetList.getString(charset);
				showWaiting(charsetList);
			}
			savePrefs(true);
			reader.applySettings(settings);
			reader.showPage(reader.getOffset());
		} else if(command == "Charset...") {
			// The current charset is inserted at index 0 so it is preselected; otherwise
			// "Automatic" stays first.
			List list = new List("Character set", Choice.EXCLUSIVE);
			list.addCommand(cancelCommand);
			list.append("Automatic", null);
			int start = 0;
			// Each value between '=' and ';' in the map becomes an entry, so a value mapped from
			// several keys appears more than once.
			while((start = charsetMap.indexOf('=', start + 1)) > 0) {
				String name = findValue(charsetMap, start);
				if(name != null) {
					if(charsetName.equals(name)) {
						list.insert(0, name, null);
					} else {
						list.append(name, null);
					}
				}
			}
			list.setSelectedIndex(0, true);
			charsetList = list;
			return list;
		}
		// Cancel from either list discards the changes. Clearing setupList also ends runSetupLoop.
		setupList = null;
		charsetList = null;
		return reader;
	}

	/** Polls setup list to cycle line space and to apply a charset selection. */
	public final void runSetupLoop() {
		int done = -1;
		boolean prevSelected = setupList.isSelected(2);
		List list = setupList;
		while(setupList != null) {
			if(charsetList != null) {
				int current = charsetList.getSelectedIndex();
				// The first poll records the charset index shown at opening. Any later change acts
				// as OK and ends setup.
				if(done == -1) {
					done = current;
				}
				if(current != done) {
					current = done;
					display.setCurrent(handleSetupCommand("OK"));
					return;
				}
			} else if(setupList.isSelected(2) != prevSelected) {
				// Each toggle of the Line space item steps the value 0, 1, 2, 3, then back to 0.
				// The checkbox is then forced to show whether the value is nonzero, so the next
				// toggle is detected again.
				lineSpacing++;
				if(lineSpacing > 3) {
					lineSpacing = 0;
				}
				setupList.set(2, "Line space: " + lineSpacing, null);
				prevSelected = lineSpacing > 0;
				setupList.setSelectedIndex(2, prevSelected);
			}
			try { Thread.sleep(40); } catch (Exception e) { }
		}
	}

	/** Starts thread to download page(s). */
	private final Displayable startDownload(String path, String name, int firstOffset, int endOffset) {
		savePosition();
		// The book is closed before the downloader writes; onDownloadDone opens a book again.
		reader.closeBook();
		downloader = new PageDownloader(path, name, firstOffset, endOffset);
		downloadPending = true;
		display.setCurrent(downloader);
		return null;
	}

	/** Collects "T: title F: [name]" links of current page into downloadList. Returns false if none found. */
	private final boolean scanDownloadLinks() {
		savePosition();
		downloadNames = new Vector();
		downloadList = new List("Download", Choice.IMPLICIT);
		String page = reader.readPageText(reader.getOffset(), 300).replace('\n', ' ');
		int at = 0;
		// Relative link names are resolved against the first URL in the first 200 characters of
		// the book.
		downloadBase = extractUrl(reader.readPageText(0, 200));
		int titleStart, nameStart;
		// Each link has the form "T: title F: [name]". For "T: Ch 2 F: [c2]" the label is "Ch 2 "
		// and the name is "c2". The next search starts at the "F: [" just found.
		for(; (titleStart = page.indexOf("T: ", at)) >= at; at = nameStart) {
			nameStart = page.indexOf("F: [", titleStart);
			if(nameStart < titleStart) {
				break;
			}
			int end = page.indexOf(']', nameStart);
			if(end < nameStart) {
				break;
			}
			downloadList.append(page.substring(titleStart + 3, nameStart), null);
			downloadNames.addElement(page.substring(nameStart + 4, end));
		}
		downloadList.addCommand(cancelCommand);
		if(downloadNames.size() == 0) {
			// With no links, the first URL on the page becomes the default in the form.
			String url = extractUrl(page);
			if(url != null) {
				downloadUrl = url;
			}
			return false;
		}
		return true;
	}

	/** Returns first URL in text, or null. Sets downloadFirstPage when "Page n" follows the URL. */
	public final String extractUrl(String text) {
		int begin = text.indexOf("http://");
		int end = text.length(), tmpEnd;
		if(begin >= 0) {
			for(int i = 0; i < urlDelimiters.length; i++) {
				// The URL ends at the nearest delimiter after its start, or at the end of the
				// text.
				if(((tmpEnd = text.indexOf(urlDelimiters[i], begin)) > begin) &&
						(tmpEnd < end)) {
					end = tmpEnd;
				}
			}
			// A trailing '.' is taken as sentence punctuation and left out of the URL.
			if(text.charAt(end - 1) == '.') {
				end--;
			}
			int scan = text.indexOf("Page ");
			if(scan == end + 1) {
				scan += 5;
				int numberEnd = text.indexOf(' ', scan);
				if(numberEnd < 0) {
					numberEnd = text.indexOf('\n', scan);
				}
				try {
					int pageNum = Integer.parseInt(text.substring(scan, numberEnd));
					downloadFirstPage = "" + pageNum;
				} catch (Exception e) { }
			}
			return text.substring(begin, end);
		}
		return null;
	}

	/** Adds commands for the URLs given in properties URL-n. */
	public final void addShortcutCommands(Screen form) {
		Vector shortcuts = readUrlProperties();
		for(int i = 0; i < shortcuts.size(); i += 2) {
			// Priorities 5, 7, 9 and so on rank the shortcuts after the box's own commands.
			form.addCommand(new Command((String)shortcuts.elementAt(i), Command.OK, i + 5));
		}
	}

	/** Builds form to specify URL to download. */
	private final Displayable showDownloadForm() {
		Form form = new Form("Download");
		form.append(new TextField("URL", downloadUrl, 256, TextField.URL));
		form.append(new TextField("Save as", PageDownloader.fileNameOf(downloadUrl), 32, inputMode));
		form.append(new TextField("First page", downloadFirstPage, 7, TextField.NUMERIC));
		form.append(new TextField("#of pages (0=all)", "0", 7, TextField.NUMERIC));
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		addShortcutCommands(form);
		downloadForm = form;
		return form;
	}

	/** Shows links of current page, or download form if there are none. */
	private final Displayable startDownloadDialog() {
		downloadFirstPage = "1";
		if(scanDownloadLinks()) {
			return downloadList;
		}
		return showDownloadForm();
	}

	/**
	 * Handles the OK, Cancel and URL shortcut commands of the download form.
	 */
	private final Displayable handleDownloadForm(String command) {
		Displayable saved = reader;
		TextField url = (TextField)downloadForm.get(0);
		TextField toFile = (TextField)downloadForm.get(1);
		if(command == "OK") {
			String location = url.getString();
			if(location.startsWith("http://") == false) {
				location = "http://" + location;
			}
			if(location.length() < "http://".length() + 5) {
				return null;
			}
			TextField firstPageField = (TextField)downloadForm.get(2);
			TextField pageCountField = (TextField)downloadForm.get(3);
			// An empty first page is page 1.
			String firstString = firstPageField.getString();
			int startFrom = firstString.length() > 0 ? Integer.parseInt(firstString) : 1;
			int pageCount = 0;
			String pageString = pageCountField.getString();
			if(pageString.length() > 0) {
				pageCount = Integer.parseInt(pageString);
			}
			// pages are 128 characters long
			startFrom = (startFrom - 1) * 128;
			if(pageCount > 0) {
				// The end offset is inclusive. First page 3 and 2 pages give start 256 and end 256
				// + 256 - 1 = 511. 0 pages leaves the end at 0 for the whole text.
				pageCount = startFrom + pageCount * 128 - 1;
			}
			saved = startDownload(location, toFile.getString(), startFrom, pageCount);
		} else if(command != "Cancel") {
			Vector shortcuts = readUrlProperties();
			int index = shortcuts.indexOf(command);
			if(index >= 0) {
				String path = (String)shortcuts.elementAt(index + 1);
				url.setString(path);
				toFile.setString(PageDownloader.fileNameOf(path));
				return null;
			}
		}
		downloadForm = null;
		return saved;
	}

	/**
	 * Turns the chosen link into a URL and shows the download form for it.
	 */
	private final Displayable handleDownloadList(String command) {
		Displayable saved = reader;
		if(command != "Cancel") {
			String path = (String)downloadNames.elementAt(downloadList.getSelectedIndex());
			if((path.indexOf("http://") != 0) && (downloadBase != null)) {
				if(path.lastIndexOf('.') < 0) {
					path += ".txt";
				}
				path = downloadBase + path;
			}
			downloadUrl = path;
			saved = showDownloadForm();
		}
		downloadNames = null;
		downloadList = null;
		return saved;
	}

	/** Returns phone numbers found in the current page, longer numbers first. */
	public final Vector findPhoneNumbers() {
		String text = new String(reader.buildEditPage(false).getText());
		Vector numbers = new Vector();
		Stack shortNumbers = new Stack();
		int length = text.length();
		for(int pos = 0; pos < length; pos++) {
			char previous = '\0';
			char ch = text.charAt(pos);
			if((ch == '+') || Character.isDigit(ch)) {
				StringBuffer digits = new StringBuffer();
				digits.append(ch);
				while(++pos < length) {
					previous = ch;
					ch = text.charAt(pos);
					// Spaces, brackets, dashes and dots may separate digits inside one number but
					// are not kept. '+' is accepted only as the first character.
					if(" ()-.".indexOf(ch) >= 0) {
						continue;
					}
					if(!Character.isDigit(ch)) {
						break;
					}
					digits.append(ch);
				}
				// A number is accepted only at the end of the text, after a skipped space, or when
				// followed by whitespace, '.' or ','. "+12 (34) 567-890." gives "+1234567890".
				if((pos == length) || (previous == ' ') || (" .,\t\r\n".indexOf(ch) >= 0)) {
					// Eight or more characters, counting '+', go first. Five to seven are held
					// back and appended after them, and both groups keep text order.
					if(digits.length() >= 8) {
						numbers.addElement(digits.toString());
						continue;
					}
					if(digits.length() >= 5) {
						shortNumbers.insertElementAt(digits.toString(), 0);
					}
				}
			}
		}
		while(shortNumbers.size() > 0) {
			numbers.addElement(shortNumbers.pop());
		}
		return numbers;
	}

	/** Moves number to the top of contacts.cfg, keeping at most 10 entries. */
	public final void rememberContact(String selected) {
		Vector names = readList("contacts.cfg", true);
		names.removeElement(selected);
		// Most recent first, at most 10 entries.
		names.insertElementAt(selected, 0);
		if(names.size() > 10) {
			names.removeElementAt(10);
		}
		writeList(names, "contacts.cfg");
	}

	/** Shows SMS editor, or list of numbers found in the page to call. */
	public final Displayable showCallOrSms() {
		reader.showWaitImage();
		savePosition();
		smsParts = new String[8];
		Displayable saved;
		// When menuOpened is set, as the "Send SMS..." command does, the message is written first
		// and the recipient chosen afterwards.
		boolean replyCall = reader.menuOpened;
		if(replyCall) {
			composingSms = true;
		} else {
			foundNumbers = findPhoneNumbers();
			composingSms = foundNumbers.size() <= 0;
		}
		if(composingSms) {
			smsNumber = null;
			smsParts = null;
			saved = showEditor(true);
		} else {
			saved = showContactList();
		}
		saved.setCommandListener(this);
		display.setCurrent(saved);
		// Reached only when the page held numbers. Index 1, the first number found, is
		// preselected, so this dials it at once.
		if(saved == callList) {
			handleCallCommand("Call");
		}
		return saved;
	}

	/** Shows list of found and recently used phone numbers. */
	public final Displayable showContactList() {
		Vector names = readList("contacts.cfg", true);
		int fileSize = names.size();
		int foundSize = (foundNumbers == null)? 0: foundNumbers.size();
		callList = new List(composingSms? "Recipient": "Call", Choice.IMPLICIT);
		callList.addCommand(new Command("SMS", Command.OK, 0));
		callList.addCommand(new Command("Call", Command.OK, 0));
		callList.addCommand(cancelCommand);
		String name;
		callList.append("<New number>", null);
		for(int i = 0; i < foundSize; i++) {
			name = (String)foundNumbers.elementAt(i);
			callList.append(name, null);
		}
		for(int i = 0; i < fileSize; i++) {
			name = (String)names.elementAt(i);
			// Saved contacts already found in the page are not listed twice.
			if((foundNumbers == null) || !foundNumbers.contains(name)) {
				callList.append(name, null);
			}
		}
		// Entry 0 is "<New number>", so the first real number is preselected.
		if(callList.size() > 1) {
			callList.setSelectedIndex(1, true);
		}
		callList.setCommandListener(this);
		display.setCurrent(callList);
		foundNumbers = null;
		savePosition();
		return callList;
	}

	/** Calls or sends SMS to the selected number. */
	private final Displayable handleCallCommand(String command) {
		String selected = null;
		smsSentCount = 0;
		int index = callList.getSelectedIndex();
		if(index >= 0) {
			selected = callList.getString(index);
		}
		if(command == "Cancel") {
			smsParts = null;
			smsNumber = null;
			callList = null;
			savePosition();
			return reader;
		}
		try {
			if(selected != null) {
				showWaiting(callList);
				// Entry 0 opens a box to type a new number.
				if(index == 0) {
					newNumberBox = new TextBox("New number", "", 30, TextField.PHONENUMBER);
					newNumberBox.addCommand(okCommand);
					newNumberBox.addCommand(cancelCommand);
					callList = null;
					savePosition();
					return newNumberBox;
				} else {
					rememberContact(selected);
					// Selecting an entry directly acts as SMS while composing, otherwise as Call.
					if((command != "Call") && (command != "SMS")) {
						command = composingSms? "SMS": "Call";
					}
					if(command == "Call") {
						Call.start(selected);
					} else if(composingSms) {
						sendSms(selected);
						smsNumber = null;
					} else if(smsNumber == null) {
						smsNumber = selected;
						smsMode = true;
						callList = null;
						return showEditor(true);
					}
				}
			}
		} catch (Exception e) {
			smsNumber = null;
		}
		// The title tells whether any part was sent.
		command = composingSms? (smsSentCount > 0)? "Message sent!": "Recipient": "Call";
		callList.setTitle(command);
		return callList;
	}

	/** Sends the SMS parts to the given number. */
	public final void sendSms(String selected) {
		try {
			// Parts go out in order. The first failure stops the rest, and smsSentCount counts
			// only the parts sent.
			for(int i = 0; i < smsPartCount; i++) {
				SMS.send(selected, smsParts[i]);
				smsSentCount++;
			}
		} catch (Exception e) {
		}
		smsNumber = null;
	}

	/** Receives result from downloader; errorMessage is set when the download failed. */
	public final synchronized void onDownloadDone(PageDownloader sender, String fileName, boolean interrupted, final String errorMessage) {
		// On an error the name box reopens with the message as the title, and the previous book is
		// reopened if no file was written.
		if(errorMessage != null) {
			display.setCurrent(showTextInput(errorMessage, fileName));
			if(fileExists(fileName) == false) {
				openTextFile(currentFile);
			}
		} else if(fileExists(fileName)) {
			openTextFile(fileName);
			display.setCurrent(reader);
		}
		downloader = null;
		downloadPending = false;
		wakeLight();
	}

	/** Copies help file and its bookmarks from jar. */
	private final String ensureDefaultFile() throws SecurityException {
		loadFile(defaultPath);
		loadFile(bookmarkFile(defaultPath));
		return defaultPath;
	}

	/** Opens help file and shows its topics. */
	private final Displayable showHelp() {
		reader.showWaitImage();
		if(fileExists(defaultPath) == false) {
			ensureDefaultFile();
		}
		openTextFile(defaultPath);
		return showBookmarks(-2);
	}

	/** Shows waiting message in title. */
	private final void showWaiting(Screen form) {
		form.setTitle("Please wait...");
	}

	/** Adds commands with given labels to displayable. */
	public final void addMenuCommands(String[] commands, int length, Displayable displayable) {
		for(int i = 0; i < length; i++) {
			String label = commands[i];
			// Priority follows position; only "Cancel" gets the CANCEL type.
			Command command = new Command(label, (label != "Cancel")?
				Command.OK: Command.CANCEL, i + 1);
			displayable.addCommand(command);
		}
	}

	/** Returns names of up to maxCount existing recent files in a folder, removing missing ones. */
	public final Vector listRecentFiles(final String dir, int maxCount) {
		final Vector results = new Vector();
		int counted = 0;
		for(int i = 0; (counted < maxCount) && (i < recentFiles.size()); i++) {
			final String name = (String)recentFiles.elementAt(i);
			String parent = parentFolder(name);
			// Plain names without a folder belong to storageRoot.
			if(((parent == null) && dir.equals(storageRoot)) || dir.equals(parent)) {
				if(fileExists(name)) {
					results.addElement(fileNameOnly(name));
					counted++;
				} else {
					// Missing files are removed from recentFiles in place; i steps back to visit
					// the element that moved into this slot.
					recentFiles.removeElementAt(i);
					i--;
				}
			}
		}
		return results;
	}

	/** Returns names of entries in folder. */
	public final String[] listFolder(String dir) throws Exception {
		String[] names;
		// Appends a backslash unless the folder is "." or already ends with one: "a:\Text" is
		// listed as "a:\Text\".
		dir += (dir.equals(".") || dir.endsWith("\\"))? "": "\\";
		names = PalmDocReader.listFiles(dir);
		if(names == null) {
			names = new String[0];
		}
		return names;
	}

	/** Report error such as permission denial. */
	public final Form showWarning(String errMsg) {
		Form errForm = new Form("Warning");
		errForm.append(errMsg);
		errForm.addCommand(okCommand);
		errForm.addCommand(new Command("Exit", Command.OK, 1));
		currentPath = previousPath;
		return errForm;
	}

	/** Returns current folder ending with backslash, or an empty string in storageRoot. */
	public final String currentFolderPrefix() {
		String prefix = "";
		// Names in storageRoot stay relative, so the prefix is empty there. "a:\Text" gives
		// "a:\Text\", and "a:\" stays as is.
		if(!currentPath.equals(storageRoot)) {
			prefix = currentPath;
			if(!prefix.endsWith("\\")) {
				prefix += "\\";
			}
		}
		return prefix;
	}

	/** Returns folder of path, storageRoot for plain names on small screens, or null. */
	public final String parentFolder(String path) {
		// "a:\Text\b.txt" gives "a:\Text" and "a:\b.txt" gives "a:\". A drive root "a:\" returns
		// itself, which callers must check to stop climbing. A plain "b.txt" maps to storageRoot
		// on small screens and to null on large ones.
		int slash = path.lastIndexOf('\\');
		if(slash > 2) {
			return path.substring(0, slash);
		} else if(slash == 2) {
			return path.substring(0, 3);
		} else {
			if(!largeScreen && (slash < 0) && (path.length() > 0) && (!path.equals(storageRoot))) {
				return storageRoot;
			}
			return null;
		}
	}

	/**
	 * Shown when file access is refused.
	 */
	public final Displayable showAccessWarning() {
		return showWarning(
			"This program needs access to files to run properly.\n" +
			"When asked, please permit access 'For session'." +
			"If this problem persists, select MicroReader via the " +
			"phone's Surf&Fun menu and press Options->" +
			" Security-> Modify file system-> Change->" +
			" \"Ask at start\".");
	}

	/** Show contents of folder to select another file. */
	private final Displayable showFolder(String newPath) {
		// Compared by reference: only the same String object, as passed back from currentPath,
		// keeps the cached listing.
		if(newPath != currentPath) {
			cachedEntries = null;
		}
		reader.showWaitImage();
		boolean hasRoot = false;
		if(newPath.equals(rootPath)) {
			hasRoot = true;
		} else if(newPath.equals("a:\\<storage>")) {
			newPath = storageRoot;
		} else if((newPath.length() == 3) && newPath.endsWith(":\\")) {
			hasRoot = true;
			rootPath = newPath;
		}
		previousPath = currentPath;
		currentPath = newPath;
		int select = -1;
		fileList = new List("", Choice.IMPLICIT);
		Image fileIcon = folderIcon;
		try {
			// The short root view shows only the configured folders, so the drive listing is
			// skipped.
			if(hasRoot && configuredFoldersOnly) {
				cachedEntries = new String[0];
			}
			final String[] folders = (cachedEntries != null)?
				cachedEntries: listFolder(newPath);
			cachedEntries = folders;
			if(hasRoot) {
				if(hasMmc) {
					fileList.append(currentPath.equals("4:\\")?
						"My files": "MMC", shortcutIcon);
				}
				String item;
				Image icon;
				for(int i = 0; i < pathList.size(); i++) {
					item = (String)pathList.elementAt(i);
					if(item.equals("a:\\<storage>")) {
						icon = shortcutIcon;
					} else {
						icon = folderIcon;
					}
					// Configured folders on the current drive are shown without the drive prefix:
					// "a:\Text" appears as "Text".
					if(item.startsWith(rootPath)) {
						fileList.append(item.substring(3), icon);
					}
				}
			}
			String prefix = currentFolderPrefix();
			Vector recents = listRecentFiles(newPath, 4);
			for(int i = 0; i < folders.length; i++) {
				String item = folders[i];
				if(item.endsWith(".bmk") || item.endsWith(".cfg")) {
					continue;
				}
				if(fileIcon != null) {
					String name = prefix + item;
					if(isKnownPath(name) == false) {
						// first file: folders end here, recent files are listed first
						fileIcon = null;
						String recent;
						int recentLength = recents.size();
						for(int j = 0; j < recentLength; j++) {
							recent = (String)recents.elementAt(j);
							if(j == 0) {
								select = fileList.size();
							}
							fileList.append(recent, fileIcon);
						}
					} else if(pathList.contains(name)) {
						continue;
					} else if(select < 0) {
						// Coming back up from a subfolder preselects that subfolder.
						if(name.equals(previousPath)) {
							select = fileList.size();
						}
					}
				}
				// Recent files were already inserted ahead of the other files.
				if(recents.indexOf(item) < 0) {
					fileList.append(item, fileIcon);
				}
			}
			if(select >= 0) {
				fileList.setSelectedIndex(select, true);
			}
		} catch (IllegalArgumentException iae) {
			currentPath = previousPath;
			return showWarning("Cannot access '" + newPath + "'.");
		} catch (SecurityException se) {
			if(hasRoot) {
				configuredFoldersOnly = true;
			}
			currentPath = previousPath;
			return errorScreen = showAccessWarning();
		} catch (Exception e) {
			// On large screens a configured folder is listed again once a test file could be
			// written in it.
			if(largeScreen && pathList.indexOf(newPath) >= 0 && canWriteFolder(newPath)) {
				return showFolder(newPath);
			}
			// When the working folder "." cannot be listed, the storage folder is used instead.
			if(newPath.equals(".")) {
				if(largeScreen) {
					storageRoot = "a:\\System\\java\\46479";
					showStorage = true;
					moveToFront(pathList, "a:\\<storage>");
				} else {
					storageRoot = getAppProperty("storage");
				}
				return showFolder("a:\\<storage>");
			}
			currentPath = previousPath;
			return showWarning("Cannot access folder '" + newPath + "'." +
				" You may have to create it with another program.");
		}
		String title = titleWithFile("File");
		if(currentPath.equals(storageRoot)) {
			title = "a:\\<storage>".substring(3);
		} else {
			title = currentPath;
			if(title.equals("a:\\")) {
				title = "My files";
			} else if(title.startsWith("a:")) {
				title = title.substring(2);
			} else if(title.startsWith("4:\\")) {
				// "4:\Text" is titled "MMC\Text".
				title = "MMC" + title.substring(2);
			}
			int length = title.length();
			// Long titles keep their last 15 characters after "..", so a 20-character path drops
			// its first 5.
			if(length > 15) {
				title = ".." + title.substring(length - 15);
			}
		}
		String[] commands;
		if(configuredFoldersOnly && hasRoot) {
			commands = minimalCommands;
		} else if(fileIcon == null) {
			commands = fileCommands;
		} else {
			commands = folderCommands;
		}
		addMenuCommands(commands, commands.length, fileList);
		if(hasRoot && largeScreen) {
			String label;
			if(configuredFoldersOnly) {
				label = "More>>";
			} else {
				label = "<<Less";
			}
			fileList.addCommand(new Command(label, Command.OK, 0));
		}
		fileList.setTitle(title);
		return fileList;
	}

	/** Process user selection in a menu displayed by showFolder. */
	private final Displayable handleFileCommand(String command) {
		String[] saved = cachedEntries;
		cachedEntries = null;
		if(command != "Cancel") {
			boolean hasRoot = false;
			String selected = "";
			int select = fileList.getSelectedIndex();
			if(select >= 0) {
				selected = fileList.getString(select);
			}
			String path = currentFolderPrefix() + selected;
			boolean changeDir = false;
			// At a drive root with a memory card, entry 0 is the drive switch item, not a folder.
			if(hasMmc && (select == 0) && currentPath.endsWith(":\\")) {
				changeDir = true;
				path = (selected == "MMC")? "4:\\": "a:\\";
				hasRoot = true;
			} else {
				try {
					changeDir = isKnownPath(path);
				} catch (Exception e) {
				}
			}
			if(command == "Download...") {
				return startDownloadDialog();
			} else if(command == "New...") {
				return showTextInput("File name:", "");
			} else if(command == "Exit") {
				return exitApp();
			} else if((command == "More>>") || (command == "<<Less")) {
				configuredFoldersOnly = !configuredFoldersOnly;
				Displayable result = showFolder(currentPath);
				// On large screens the memory card is probed once, the first time the list is
				// expanded.
				if(largeScreen && (result == fileList) && (command == "More>>") && (storageChecked == false)) {
					try {
						hasMmc = PalmDocReader.listFiles("4:\\") != null;
					} catch (Exception e) {
						hasMmc = false;
					}
					storageChecked = true;
					if(hasMmc) {
						addMmcPaths();
						fileList.insert(0, "MMC", shortcutIcon);
						fileList.setSelectedIndex(0, true);
					}
				}
				return result;
			} else if(command == "Help") {
				return showHelp();
			} else if(command == "Capacity") {
				try {
					// Free space is shown in KB: 2048000 bytes shows as "2000k".
					return createInfoForm(command, "Free space: " + (PalmDocReader.getSpaceAvailable() / 1024) + "k");
				} catch (Exception exception) {
				}
			} else if(command == "Paste") {
				int status = 0;
				if(cutPath == null) {
					return createInfoForm("", "Nothing to paste!");
				}
				try {
					String source = cutPath;
					// The open book is closed while its file is copied or moved, and reopened
					// afterwards.
					boolean pastingOpen = source.equals(currentFile);
					if(pastingOpen) {
						reader.closeBook();
					}
					String file = fileNameOnly(source);
					PalmDocReader opener = new PalmDocReader();
					int doc = opener.open(source);
					int totalBytes = opener.getLength(doc);
					opener.close(doc);
					String target = currentFolderPrefix() + file;
					if(fileExists(target)) {
						if(pastingOpen) {
							reader.openBook(currentFile);
						}
						return createInfoForm("", target + " already exists!");
					}
					showWaiting(fileList);
					// Moving renames the file only on large screens. Elsewhere, or when the rename
					// fails, the file is copied and the source deleted.
					boolean renamed = cutMode && largeScreen;
					if(renamed) {
						try {
							status = PalmDocReader.renameFile(source, target);
						} catch (Exception e) {
							status = -1;
						}
						renamed = status >= 0 && fileExists(target);
					}
					if(renamed == false) {
						// Requires 2048 bytes of free space beyond the file size.
						if(PalmDocReader.getSpaceAvailable() < totalBytes + 2048) {
							if(pastingOpen) {
								reader.openBook(currentFile);
							}
							return createInfoForm("", "Not enough space to copy file!");
						}
						status = PalmDocReader.copyFile(source, target);
					}
					if(status >= 0) {
						try {
							// The bookmark file follows the book; failures there are ignored.
							PalmDocReader.copyFile(bookmarkFile(source), bookmarkFile(target));
						} catch (Exception e3) {}
						if(cutMode) {
							if(renamed == false) {
								status = PalmDocReader.deleteFile(source);
							}
							try {
								PalmDocReader.deleteFile(bookmarkFile(source));
							} catch (Exception e4) {}
							int pos = recentFiles.indexOf(source);
							if(pos >= 0) {
								recentFiles.setElementAt(target, pos);
							}
						} else {
							recentFiles.addElement(target);
						}
						if(pastingOpen) {
							if(cutMode) {
								currentFile = target;
							}
							reader.openBook(currentFile);
						}
						cutPath = null;
						showFolder(currentPath);
						for(int i = 0; i < fileList.size(); i++) {
							if(fileList.getString(i).equals(file)) {
								fileList.setSelectedIndex(i, true);
								break;
							}
						}
						savePrefs(true);
					}
				} catch (Exception e2) { status = -1; }
				if(status < 0) {
					return createInfoForm("Error", "Could not paste file! ");
				}
				return fileList;
			} else if(select < 0) {
				return null;
			} else if(command == "Delete") {
				// When a folder entry is selected, Delete applies to the current book instead.
				if(changeDir) {
					path = currentFile;
				}
				return showDeleteForm(path);
			} else if(command == "Rename") {
				if(changeDir) {
					path = currentFile;
				}
				return showRenameBox(path);
			} else if((command == "Move") || (command == "Copy")) {
				// The listing is kept so the same folder can be shown again without reading it.
				cachedEntries = saved;
				if(changeDir) {
					return createInfoForm("", "Cannot " + command + " a folder");
				}
				cutMode = command == "Move";
				cutPath = path;
				return createInfoForm(command,
					"Insert " + fileNameOnly(path) + " in destination folder with \"Paste\"");
			} else {
				showWaiting(fileList);
				if(changeDir) {
					// Entering a folder from the drive root moves it to the front of pathList.
					if(!hasRoot && (currentPath.equals(rootPath))) {
						moveToFront(pathList, path);
					}
					return showFolder(path);
				}
				cachedEntries = saved;
				if(!path.equals(currentFile)) {
					openTextFile(path);
				}
			}
		} else if(currentPath == storageRoot) {
			return showFolder(rootPath);
		} else {
			String temp = parentFolder(currentPath);
			// parentFolder returns a drive root for itself, so stop there and go back to the
			// reader.
			if(temp != null && !temp.equals(currentPath)) {
				return showFolder(temp);
			}
			temp = parentFolder(currentFile);
			if(temp != null) {
				currentPath = temp;
			}
		}
		return reader;
	}

	/** Returns true if string has no illegal file name characters. */
	public final boolean isValidFileName(String path) {
		for(int i = path.length() - 1; i >= 0; i--) {
			char ch = path.charAt(i);
			// A backslash passes only at index 2, as in a drive prefix like "a:\x".
			if(("*<>\"?|/\\\n\r".indexOf(ch) >= 0) &&
					!((ch == ':') && (i == 1)) &&
					!((ch == '\\') && (i == 2))) {
				return false;
			}
		}
		return true;
	}

	/** Opens folder, file or URL entered in file name box, or creates a new text file. */
	private final Displayable handleNameCommand(String command) {
		if(command == "OK") {
			String location = fileNameBox.getString();
			if(location.length() == 0) {
				fileNameBox.setTitle("File name:");
				return null;
			}
			if(location.indexOf("http://") == 0) {
				reader.flushBookmarks();
				if(location.length() < "http://".length() + 5) {
					return null;
				}
				downloadUrl = location;
				return startDownload(location, "", 0, 0);
			}
			if(isValidFileName(location) == false) {
				return null;
			}
			try {
				if(isKnownPath(location)) {
					return showFolder(location);
				}
			} catch (Exception e) { }
			reader.showWaitImage();
			String path = currentFolderPrefix() + location;
			if(!openTextFile(path)) {
				// A name that opens nothing creates a new text file holding the typed name, then
				// the editor opens. "notes" in "a:\Text" becomes "a:\Text\notes.txt".
				String textPath = baseName(path) + ".txt";
				boolean wasWide = BookReader.wideChars;
				// With newFilesWide set, the file is written as wide text starting with a byte order
				// mark character.
				if(BookReader.newFilesWide) {
					BookReader.wideChars = true;
					location = "\ufeff" + location;
				} else {
					BookReader.wideChars = false;
				}
				byte[] data = BookReader.encodeText(location);
				writeFile(textPath, data, data.length, false, 0);
				if(fileExists(textPath) && openTextFile(textPath)) {
					return showEditor(false);
				}
				// Restores the wide-text flag when the new file cannot be opened.
				BookReader.wideChars = wasWide;
				fileNameBox.setTitle("Cannot open");
				return null;
			}
		} else if(command != "Cancel") {
			Vector shortcuts = readUrlProperties();
			int index = shortcuts.indexOf(command);
			if(index >= 0) {
				fileNameBox.setString((String)shortcuts.elementAt(index + 1));
				return null;
			}
			return fileList;
		}
		return reader;
	}

	/**
	 * Opens name or name.txt; returns false when neither exists.
	 */
	private final boolean openTextFile(String name) {
		String fullName = resolveTextFile(name);
		if(fullName != null) {
			openFile(fullName);
			return true;
		}
		return false;
	}

	/** Deletes file shown in delete form. */
	private final Displayable handleDeleteCommand(String command) {
		if(command != "Cancel") {
			try {
				showWaiting(deleteForm);
				String path = ((StringItem)deleteForm.get(0)).getText();
				boolean delCurrent = path.equals(currentFile);
				if(delCurrent) {
					try {
						// Deleting the open book switches to the second recent file first. If
						// there is none, the book is closed and the help file is reopened after
						// deletion.
						openTextFile((String)(recentFiles.elementAt(1)));
						delCurrent = false;
					} catch (Exception e1) {
					}
					if(delCurrent) {
						reader.closeBook();
					}
				}
				deleteFile(path, false);
				if(delCurrent) {
					openTextFile(ensureDefaultFile());
				}
			} catch (Exception e) {
			}
		}
		deleteForm = null;
		return showFolder(currentPath);
	}

	/** Deletes file and, unless keepBookmark, its bookmark file, and removes it from recentFiles. */
	public final void deleteFile(String path, boolean keepBookmark) {
		try {
			PalmDocReader.deleteFile(path);
		} catch (Exception e) { }
		removeRecent(path);
		if(!keepBookmark) {
			try {
				PalmDocReader.deleteFile(bookmarkFile(path));
			} catch (Exception e) { }
		}
	}

	/**
	 * Holds the path in a StringItem that handleDeleteCommand reads back.
	 */
	private final Displayable showDeleteForm(String newPath) {
		deleteForm = new Form("Delete");
		deleteForm.append(new StringItem("File:", newPath));
		deleteForm.addCommand(cancelCommand);
		deleteForm.addCommand(okCommand);
		return deleteForm;
	}

	/** Show prompt to go to specified page of current book. */
	private final Displayable showPageNumberBox() {
		if(pageBox == null) {
			pageBox = new TextBox("Page number:", null, 10, TextField.NUMERIC);
			Command select = new Command("Go to", Command.OK, 0);
			pageBox.addCommand(select);
			pageBox.addCommand(cancelCommand);
		}
		return pageBox;
	}

	/** Processes Go-to-page command action. */
	private final Displayable handlePageNumber(String command) {
		if(command == "Go to") {
			String pageText = pageBox.getString();
			try {
				int pageNum = Integer.parseInt(pageText);
				if(PalmDocReader.getFileType(currentFile) > (largeScreen? 3: 0)) {
					showWaiting(pageBox);
				}
				// Page n maps to character offset (n - 1) * 128, so page 5 starts at 512. A
				// non-number keeps the page box open.
				reader.showPageAt((pageNum - 1) * 128, (char)(128 / 4));
			} catch (Exception e) {
				return pageBox;
			}
		}
		return reader;
	}

	/** Shows the reader, or with false leaves it. */
	public final void setReaderVisible(boolean visible) {
		display.setCurrent(visible? reader: null);
	}

	/** Shows go-to list. */
	public final void openGotoMenu() {
		Displayable temp = showGotoList();
		temp.setCommandListener(this);
		display.setCurrent(temp);
		System.gc();
	}

	/**
	 * Prepares the rename box for a file.
	 */
	public final Displayable showRenameBox(String fullName) {
		// "b.txt" splits into base "b" and extension ".txt"; only the base is edited.
		renameFile = fileNameOnly(fullName);
		renameBase = baseName(renameFile);
		renameExt = renameFile.substring(renameBase.length());
		renameBox = new TextBox("Rename", "", 60, inputMode);
		try { renameBox.setString(renameBase); } catch (Exception e) { }
		renameBox.addCommand(okCommand);
		renameBox.addCommand(cancelCommand);
		return renameBox;
	}

	/**
	 * Renames the file and its bookmark file, then lists the folder again with the same row
	 * selected.
	 */
	public final Displayable handleRename(String command) {
		int select = fileList.getSelectedIndex();
		if(command != "Cancel") {
			String newName = renameBox.getString();
			if(isValidFileName(newName) == false) {
				return null;
			}
			String newFullName = currentFolderPrefix() + newName;
			// The old extension is added back unless typed; names without a known extension get
			// none.
			if(!renameFile.equals(renameBase) && !newFullName.endsWith(renameExt)) {
				newFullName += renameExt;
			}
			String oldFullName = currentFolderPrefix() + renameFile;
			newName = baseName(newFullName);
			if(newFullName.equals(oldFullName) == false) {
				String newBmk = bookmarkFile(newName);
				if(fileExists(newFullName)) {
					renameBox.setTitle("File exists");
					return null;
				}
				try {
					showWaiting(renameBox);
					boolean openFile = oldFullName.equals(currentFile);
					// The open book is closed during the rename and reopened under the new name.
					if(openFile) {
						reader.closeBook();
					}
					try {
						// The bookmark file is renamed first, ignoring failures.
						PalmDocReader.renameFile(bookmarkFile(oldFullName), newBmk);
					} catch (Exception e) { }
					PalmDocReader.renameFile(oldFullName, newFullName);
					int recentPos = recentFiles.indexOf(oldFullName);
					if(recentPos >= 0) {
						recentFiles.setElementAt(newFullName, recentPos);
					}
					savePrefs(true);
					if(openFile) {
						reader.openBook(currentFile = newFullName);
					}
				} catch (Exception ex) {
					// A failed rename keeps the old name: the closed book is opened again, and
					// the box stays with the error.
					if(oldFullName.equals(currentFile)) {
						reader.openBook(currentFile);
					}
					renameBox.setTitle("Rename failed");
					return null;
				}
			}
		}
		renameBox = null;
		renameFile = null;
		fileList = (List)showFolder(currentPath);
		fileList.setSelectedIndex(select, true);
		return fileList;
	}

	/** Shows 'Paste' only when clipboard text fits. Returns true if paste is enabled. */
	public final boolean updatePasteCommand() {
		if((clipboardText != null) && (clipboardText.length() > 0) &&
			(clipboardText.length() + editBox.size() < maxTextLength)) {
			if(!pasteEnabled) {
				editBox.addCommand(pasteCommand);
				pasteEnabled = true;
			}
		} else if(pasteEnabled) {
			editBox.removeCommand(pasteCommand);
			pasteEnabled = false;
		}
		return pasteEnabled;
	}

	/** Prepare text editor. */
	public final void initEditor() {
		editBox = new TextBox("", "", maxTextLength, TextField.ANY);
		addMenuCommands(editMenu, editMenu.length, editBox);
		pasteCommand = new Command("Paste", Command.OK, 6);
		saveForm = new Form("");
		saveForm.append(new StringItem("", "Save changes?"));
		Command yesItem = new Command("Yes", Command.OK, 1);
		Command noItem = new Command("No", Command.OK, 0);
		saveForm.addCommand(yesItem);
		saveForm.addCommand(noItem);
	}

	/** Shows current page text in editor, or an empty SMS editor. */
	public final Displayable showEditor(boolean smsHack) {
		smsMode = smsHack;
		savePosition();
		final Displayable saved = editBox;
		textState = reader.buildEditPage(smsHack);
		// When the number was chosen first, the SMS editor starts empty.
		if(smsHack && (composingSms == false)) {
			textState.setText("");
		} else {
			if(smsHack == false) {
				// Editing is refused for the help file on large screens and when getFileType is
				// above 0; null keeps the current screen.
				if(largeScreen && currentFile.equals(defaultPath)) {
					return null;
				}
				if(PalmDocReader.getFileType(currentFile) > 0) {
					return null;
				}
			}
			editBox.setTitle(titleWithFile("Edit"));
			editBox.setString(textState.getText());
		}
		updatePasteCommand();
		editBox.setCommandListener(this);
		// The mark starts at the end of the text.
		markPos = editBox.size();
		if(smsHack) {
			editBox.setTitle("SMS (" + markPos + ")");
		}
		display.setCurrent(saved);
		return saved;
	}

	/** Updates editor and save form titles while saving. */
	public static void showSaveProgress(int pos, int length) {
		// For example, 150 of 600 gives "25% saved".
		String text = "" + (pos * 100 / length) + "% saved";
		editBox.setTitle(text);
		saveForm.setTitle(text);
	}

	/** Handles commands of editor and save form. */
	public final Displayable handleEditorCommand(String command) {
		Displayable saved = reader;
		int selStart = editBox.getCaretPosition();
		// "Yes" on the save form saves the text kept by Cancel in editedText.
		if(command == "Yes") {
			reader.showWaitImage();
			command = "Save";
		}
		if(command == "Save") {
			if(editedText == null) {
				editedText = editBox.getString();
			}
			String newText = editedText;
			if(smsMode) {
				smsParts = new String[8];
				// The SMS text is split into at most 8 parts, which are sent once a recipient is
				// known.
				smsPartCount = reader.splitString(newText, smsParts);
			} else if(newText.equals(textState.getText()) == false) {
				reader.showWaitImage();
				byte[] newData = BookReader.encodeText(newText);
				String message = reader.saveText(textState, newData);
				// A non-null message reports a failed save, and the editor stays open with it as
				// the title.
				if(message != null) {
					editBox.setTitle(message);
					return editBox;
				}
				char[] oldChars = textState.getChars();
				int dirtyStart = textState.offset;
				int newLength = newText.length();
				int oldLength = textState.getLength();
				int lengthDiff = newData.length - textState.length;
				char scrollLength = 0;
				if(lengthDiff > 0) {
					// Only growth that fills at least lastLineIndex lines can move the shown
					// start.
					int lines = reader.layoutPage(newData, 0, (char)0, (char)newData.length).countLines();
					if(lines >= reader.lastLineIndex) {
						// compare old and new text from their ends
						int cmp2 = oldLength;
						int cmp1 = newLength;
						boolean differs = true;
						do {
							if((--cmp2 < 0) || (--cmp1 < oldLength)) {
								differs = false;
								break;
							}
						} while(oldChars[cmp2] == newText.charAt(cmp1));
						// The loop compares only the last newLength - oldLength characters. "abc"
						// edited to "XYabc" matches there and keeps the page start. "abc" edited
						// to "abcXY" differs, so dirtyStart moves forward by the growth in bytes
						// and the added end is shown.
						if(differs) {
							dirtyStart += lengthDiff;
							scrollLength = (char)Math.min(lengthDiff + 16, newLength);
						}
					}
				}
				reader.showPageAt(dirtyStart, scrollLength);
			}
		} else if(command == "Cancel") {
			// Kept so "Yes" on the save form can still save it.
			editedText = editBox.getString();
			if(editedText.equals(textState.getText()) == false) {
				saveForm.setTitle("Text changed");
				return saveForm;
			}
		} else if(command != "No") {
			if((command == "Cut") || (command == "Copy")) {
				String text = editBox.getString();
				int length = text.length();
				markPos = Math.min(markPos, length);
				int from = selStart;
				int to = markPos;
				// Without a selection, the range runs from 0 to the mark, or over the whole text
				// when the mark is at 0; caret 5 and mark 5 copy 0 to 5.
				if(from == to) {
					from = 0;
					if(to == 0) {
						to = length;
					}
				}
				if(from > to) {
					int temp = to;
					to = from;
					from = temp;
				}
				clipboardText = text.substring(from, to);
				if(command == "Cut") {
					editBox.delete(from, to - from);
					markPos = editBox.size();
				}
			} else if(command == "Mark") {
				markPos = selStart;
			} else if((command == "Paste") && updatePasteCommand()) {
				editBox.insert(clipboardText, selStart);
				markPos = editBox.size();
			}
			updatePasteCommand();
			if(smsMode) {
				editBox.setTitle("SMS (" + editBox.size() + ")");
			}
			// Null keeps the editor on screen.
			return null;
		}
		editedText = null;
		editBox.setString("");
		textState = null;
		// Saving an SMS sends it at once if a number is known; otherwise it asks for a recipient.
		if(smsMode && (command == "Save")) {
			savePosition();
			if(smsNumber != null) {
				sendSms(smsNumber);
			} else {
				saved = showContactList();
			}
			smsMode = false;
		}
		return saved;
	}

	/** Dispatches commands to the handler of the current screen. */
	public final void commandAction(Command c, Displayable d) {
		// Any command ends a running search display and auto scroll, keeps the light on and shows
		// the page again before dispatch.
		searchRunning = false;
		String command = c.getLabel();
		reader.stopAutoScroll();
		Displayable displayable = reader;
		wakeLight();
		savePosition();
		// Screens are matched by reference, so each field must still hold the screen on display.
		// Menu labels are checked only when no screen matched.
		if(d == fileList) {
			displayable = handleFileCommand(command);
		} else if((d == setupList) || (d == charsetList)) {
			displayable = handleSetupCommand(command);
		} else if(d == downloadList) {
			displayable = handleDownloadList(command);
		} else if(d == downloadForm) {
			displayable = handleDownloadForm(command);
		} else if(d == pageBox) {
			displayable = handlePageNumber(command);
		} else if(d == fileNameBox) {
			displayable = handleNameCommand(command);
		} else if(d == infoForm) {
			infoForm = null;
			displayable = showFolder(currentPath);
		} else if(d == searchBox) {
			displayable = handleSearchCommand(command);
		} else if(d == gotoList) {
			displayable = handleGotoCommand(command);
		} else if(d == deleteForm) {
			displayable = handleDeleteCommand(command);
		} else if(d == callList) {
			displayable = handleCallCommand(command);
		} else if(d == newNumberBox) {
			boolean accepted = true;
			if(command == "OK") {
				String temp = newNumberBox.getString();
				// An empty number keeps the box open.
				if(temp.length() <= 0) {
					accepted = false;
					displayable = null;
				} else {
					rememberContact(temp);
				}
			}
			if(accepted) {
				newNumberBox = null;
				displayable = showContactList();
			}
		} else if(d == editBox) {
			displayable = handleEditorCommand(command);
		} else if(d == saveForm) {
			displayable = handleEditorCommand(command);
		} else if(d == renameBox) {
			displayable = handleRename(command);
		} else if(d == bookmarkList) {
			displayable = handleBookmarkCommand(command);
		} else if(d == errorScreen) {
			if(command == "Exit") {
				displayable = exitApp();
			} else {
				displayable = showFolder(currentPath);
			}
		} else if(command == "Add bookmark") {
			displayable = showBookmarks(reader.addBookmark(false));
		} else if(command == "Search...") {
			displayable = showSearchBox();
		} else if(command == "Go to...") {
			displayable = showGotoList();
		} else if(command == "Edit...") {
			displayable = showEditor(false);
		} else if(command == "Send SMS...") {
			reader.menuOpened = true;
			displayable = showCallOrSms();
		} else if(command == "File...") {
			displayable = showFolder(currentPath);
		} else if(command == "Setup...") {
			displayable = showSetup();
		} else if(command == "Help") {
			displayable = showHelp();
		} else if(command == "Exit") {
			displayable = exitApp();
		}
		// Handlers return null to leave the current screen, for example when they set the display
		// themselves.
		if(displayable != null) {
			displayable.setCommandListener(this);
			display.setCurrent(displayable);
		}
	}

	/** Returns true if a file can be created and deleted in the folder. */
	public final boolean canWriteFolder(String path) {
		PalmDocReader opener = new PalmDocReader();
		// Creates a test file and deletes it; any exception means the folder is not writable.
		path += "\\" + "delete.me";
		try {
			int status = opener.open(path);
			if(status >= 0) {
				opener.close(status);
				PalmDocReader.deleteFile(path);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Saves bookmarks before ending the application; null leaves the screen as is.
	 */
	public final Displayable exitApp() {
		reader.showWaitImage();
		reader.flushBookmarks();
		destroyApp(false);
		return null;
	}

	/** Shows indexing progress in the file list title. */
	public final void showIndexProgress(int percent) {
		if(fileList != null) {
			fileList.setTitle("Indexing " + percent + "%...");
		}
	}

	/** Returns true for configured folders, "." and existing directories. */
	public static boolean isKnownPath(String path) throws IOException {
		// Configured folders and "." count as folders without a file system check; other paths may
		// throw IOException.
		if(pathList.indexOf(path) >= 0) {
			return true;
		}
		if(path.equals(".")) {
			return true;
		}
		return PalmDocReader.isDirectory(path);
	}
}
