import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet as the phone does, in MicroEmulator's headless mode inside the
 * test JVM, on a phone file system rooted at a fresh temporary folder, and presses its commands
 * and keys. Surefire runs each test class in a JVM of its own.
 */
public class Phone {
	public static File root;
	/** The MIDlet's own storage folder, where names without a drive live. */
	public static File storage;

	/** Starts the MIDlet with the given descriptor and waits for its first screen. */
	public static Book start(String jad) throws Exception {
		// Set up only once per JVM; each later start reuses the same file system.
		if (root == null) {
			root = Files.createTempDirectory("phone").toFile();
			System.setProperty("siemens.fs.root", root.getPath());
			System.setProperty("com.siemens.OSVersion", "11");
			storage = new File(root, "a/System/java/46479");
			storage.mkdirs();
		}
		// Cleared so the wait below sees the instance of this start, not that of an earlier one.
		Book.instance = null;
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "Book"});
		// Both the instance and its first screen must exist before any test presses keys.
		waitFor(() -> Book.instance != null && Book.instance.display.getCurrent() != null, "first screen");
		return Book.instance;
	}

	public static Book start() throws Exception {
		return start("Book.jad");
	}

	public static Book book() {
		return Book.instance;
	}

	public static BookReader reader() {
		return Book.instance.reader;
	}

	/** Waits, at most 10 seconds, until the condition holds. */
	public static void waitFor(BooleanSupplier condition, String what) {
		// Waits for at most 10 seconds, checking every 10 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
	}

	/** Waits until the display shows the screen and returns it. */
	public static <T extends Displayable> T shown(T screen) {
		// A null screen never counts as shown.
		waitFor(() -> screen != null && Book.instance.display.getCurrent() == screen, "screen " + screen);
		return screen;
	}

	/** Waits until the MIDlet has ended. */
	public static void ended() {
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != Book.instance, "end");
	}

	public static Displayable current() {
		return Book.instance.display.getCurrent();
	}

	/** Waits until the display shows a screen with the title and returns it. */
	public static Displayable titled(String title) {
		waitFor(() -> current() != null && title.equals(current().getTitle()), "screen titled " + title);
		return current();
	}

	/**
	 * Runs the action on the emulator's event thread, where the phone delivers keys and commands,
	 * and waits until the screens it set are shown, unless it ended the MIDlet.
	 */
	public static void ui(Runnable action) {
		FutureTask<Object> task = new FutureTask<Object>(action, null);
		FutureTask<Object> shown = new FutureTask<Object>(() -> { }, null);
		Display display = Book.instance.display;
		// The second task is queued from inside the first, so it runs after the screens the action
		// set.
		display.callSerially(() -> {
			task.run();
			display.callSerially(shown);
		});
		try {
			task.get(10, TimeUnit.SECONDS);
			// After the MIDlet has ended, the second task might never run, so nothing waits for
			// it.
			if (MIDletBridge.getCurrentMIDlet() == Book.instance) {
				shown.get(10, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Presses a command as the emulator does; labels are literals, so Book's own compare equal. */
	public static void command(String label, Displayable on) {
		// Book compares labels by reference, which works because both sides are string literals.
		ui(() -> Book.instance.commandAction(new Command(label, Command.OK, 1), on));
	}

	/** Presses a command on the reader. */
	public static void menu(String label) {
		command(label, reader());
	}

	/** Selects the row of an implicit list. */
	public static void select(List list, int index) {
		list.setSelectedIndex(index, true);
		// An implicit list sends SELECT_COMMAND when a row is chosen.
		ui(() -> Book.instance.commandAction(List.SELECT_COMMAND, list));
	}

	/** Returns the row of a list that holds the text. */
	public static int row(List list, String text) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not listed");
	}

	public static void key(int code) {
		// Press and release each run in their own ui call, so each sees the screen the other left.
		ui(() -> reader().keyPressed(code));
		ui(() -> reader().keyReleased(code));
	}

	public static void hold(int code) {
		ui(() -> reader().keyPressed(code));
		// A repeat between the press and the release makes it a held key.
		ui(() -> reader().keyRepeated(code));
		ui(() -> reader().keyReleased(code));
	}

	/** Writes a file in the MIDlet's storage and returns its name. */
	public static String write(String name, byte[] data) throws Exception {
		Files.write(new File(storage, name).toPath(), data);
		return name;
	}

	public static String write(String name, String text) throws Exception {
		// ISO-8859-1, so each character below 256 becomes exactly one byte.
		return write(name, text.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static byte[] read(String name) throws Exception {
		return Files.readAllBytes(new File(storage, name).toPath());
	}

	/** The little-endian words of a .bmk file in storage. */
	public static int[] bookmarkWords(String name) throws Exception {
		byte[] bmk = read(name);
		// Bytes past the last whole group of four are ignored.
		int[] words = new int[bmk.length / 4];
		ByteBuffer.wrap(bmk).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(words);
		return words;
	}

	/** Opens a book as the file list does, and waits for the background build of its next page. */
	public static void open(String name) {
		ui(() -> Book.instance.openFile(name));
		// The book opens with one page, and busy stays true while a thread builds the next.
		waitFor(() -> !reader().busy, "next page built");
	}

	/** Text of the page shown; empty while a thread builds it. */
	public static String page() {
		TextBuffer page = reader().currentPage;
		return page == null ? "" : page.getText();
	}

	/** Numbered words "w0 w1 w2 ..." over several pages, one paragraph per 12 words. */
	public static String words(int count) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// For example, words(13) is "w0 w1 ... w11\nw12 " (a newline after w11, then w12).
			text.append('w').append(i).append(i % 12 == 11 ? "\n" : " ");
		}
		return text.toString();
	}
}
