/*
 * Opens one book of 600 numbered words and checks each option of the Go to list against the page
 * offset it leaves, ending with the slide show and its stop key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class GotoTest extends Phone {

	@BeforeClass
	public static void startReader() throws Exception {
		start();
		open(write("goto.txt", words(600)));
	}

	/** Chooses an option of the "Go to" list. */
	static void goTo(String option) {
		menu("Go to...");
		List list = shown(book().gotoList);
		select(list, row(list, option));
	}

	@Test
	public void eachGoToOption() {
		key('6');
		key('6');
		key('6');
		// Paging three times also advances the furthest-read mark that Furthest read returns to.
		int furthest = reader().pageOffset;
		goTo("First page");
		assertEquals(0, reader().pageOffset);
		goTo("Furthest read");
		assertEquals(furthest, reader().pageOffset);

		goTo("Page number...");
		shown(book().pageBox).setString("3");
		command("Go to", book().pageBox);
		// Page 3 starts at byte 256, or up to 32 bytes later where the next word begins.
		assertTrue(reader().pageOffset >= 256 && reader().pageOffset < 256 + 32);
		assertTrue(page().startsWith("w"));

		goTo("Last page");
		assertTrue(page().trim().endsWith("w599"));

		goTo("Random page");
		assertTrue(reader().pageOffset < BookReader.fileLength);

		goTo("Bookmark");
		shown(book().bookmarkList);

		goTo("First page");
		reader().scrollDelay = 1000000; // a page every few milliseconds
		reader().scrollOnIdle = true; // pages slide in line by line
		long timers = timerThreads();
		goTo("Slide show");
		waitFor(() -> reader().pageOffset > 1000, "pages of the slide show");
		// A running slide show may add at most one timer thread.
		assertTrue("one timer for the slide show", timerThreads() <= timers + 1);
		key('5');
		assertFalse(reader().autoScrolling);
	}

	static long timerThreads() {
		// java.util.Timer names its threads Timer-0, Timer-1 and so on.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}
}
