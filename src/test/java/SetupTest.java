import static org.junit.Assert.*;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SetupTest extends Phone {

	@BeforeClass
	public static void startReader() throws Exception {
		start();
	}

	/**
	 * Opens Setup once the backlight thread runs and the setup thread of an earlier setup has ended,
	 * so that one thread watches the list.
	 */
	static List openSetup() throws Exception {
		key('5');
		waitFor(() -> book().lightOn, "backlight thread");
		Thread.sleep(200); // a setup thread polls every 40 ms until it sees that setup ended
		menu("Setup...");
		List setup = shown(book().setupList);
		Thread.sleep(200); // the new setup thread takes the checkbox state on its first poll
		return setup;
	}

	@Test
	public void optionsAreAppliedAndKeptInPrefs() throws Exception {
		open(write("setup.txt", words(300)));
		List setup = openSetup();
		assertEquals("Line space: 2", setup.getString(2));
		// Each selection of row 2 steps the line space: from 2 it goes to 3, then wraps to 0.
		setup.setSelectedIndex(2, false);
		waitFor(() -> setup.getString(2).equals("Line space: 3"), "line space 3");
		setup.setSelectedIndex(2, false);
		waitFor(() -> setup.getString(2).equals("Line space: 0"), "line space 0");
		// Row 0 turns bold text on and clearing row 4 hides the scrollbar, as checked below.
		setup.setSelectedIndex(0, true);
		setup.setSelectedIndex(4, false);
		command("OK", setup);
		shown(reader());

		assertEquals(0, reader().lineSpacing);
		assertTrue(BookReader.boldText);
		assertFalse(reader().showScrollbar);
		String prefs = new String(read("prefs.cfg"), StandardCharsets.UTF_16LE);
		// Prefs are UTF-16LE with a byte order mark, and the charset name comes first.
		assertTrue(prefs, prefs.startsWith("\ufeffAutomatic|10000101000|"));
	}

	@Test
	public void cancelKeepsTheLineSpace() throws Exception {
		open(write("cancel.txt", words(300)));
		int spacing = reader().lineSpacing;
		List setup = openSetup();
		// Any change of row 2 steps the line space, so the row is flipped whatever its state.
		setup.setSelectedIndex(2, !setup.isSelected(2));
		waitFor(() -> !setup.getString(2).equals("Line space: " + spacing), "line space stepped");
		command("Charset...", setup);
		// The sleep gives a second watcher time to appear if the charset list started one.
		Thread.sleep(100);
		assertEquals("one thread watches the lists", 1, Thread.getAllStackTraces().values().stream()
			.filter(s -> java.util.Arrays.stream(s).anyMatch(f -> f.getMethodName().equals("runSetupLoop"))).count());
		command("Cancel", shown(book().charsetList));
		shown(reader());
		// Cancel must undo the stepped line space.
		assertEquals("Line space: " + spacing, openSetup().getString(2));
		command("OK", book().setupList);
		assertEquals(spacing, reader().lineSpacing);
	}

	@Test
	public void charsetChosenFromTheListTurnsABookIntoText() throws Exception {
		open(write("ru.txt", "\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440!\n".getBytes(Charset.forName("windows-1251"))));
		// Under the automatic charset these windows-1251 bytes are not read as Cyrillic.
		assertFalse(page().startsWith("\u041f\u0440\u0438\u0432\u0435\u0442"));
		command("Charset...", openSetup());
		List charsets = shown(book().charsetList);
		assertEquals("Automatic", charsets.getString(0));
		Thread.sleep(200); // the setup thread polls every 40 ms; its first poll takes the choice shown
		charsets.setSelectedIndex(row(charsets, "cp1251"), true);
		waitFor(() -> page().startsWith("\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440!"), "text in cp1251");
		// The chosen charset is saved as the first prefs field.
		assertTrue(new String(read("prefs.cfg"), StandardCharsets.UTF_16LE).startsWith("\ufeffcp1251|"));
	}
}
