/*
 * Checks that '0' switches colour set and that the set is read back from prefs.cfg after a
 * restart, that '*' toggles bold and holding it toggles back, and that '5' overlays the file name,
 * page info and time above the page.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ViewKeysTest extends Phone {

	@Test
	public void colourSetsFontStylesAndPageInfo() throws Exception {
		start();
		open(write("view.txt", words(600)));
		assertEquals(0xFFFFFF, reader().backgroundColor);
		key('0');
		assertEquals(0xD0D0D0, reader().textColor);
		assertEquals(0x202040, reader().backgroundColor);

		boolean bold = BookReader.boldText;
		key('*');
		assertEquals(!bold, BookReader.boldText);
		// Toggling bold leaves the line spacing at 2.
		assertEquals(2, reader().lineSpacing);
		hold('*');
		assertEquals(bold, BookReader.boldText);

		key('6');
		String shown = page();
		String[] overlay = new String[1];
		ui(() -> {
			reader().keyPressed('5');
			overlay[0] = reader().overridePage.getText();
		});
		assertTrue(overlay[0], overlay[0].startsWith("view.txt\nPage " + reader().pageInfo() + "\n"));
		assertTrue(overlay[0], overlay[0].contains("\n--- Time: "));
		assertTrue(overlay[0], overlay[0].endsWith(shown));

		menu("Exit");
		ended();
		start();
		assertEquals("colour set read back from prefs.cfg", 1, Book.colorSet);
		assertEquals(0x202040, reader().backgroundColor);
		key('0');
		assertEquals(0xFFFFFF, reader().backgroundColor);
	}
}
