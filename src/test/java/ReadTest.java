/*
 * Opens a 600-word book and checks that page and line keys return to the same text, that the next
 * page is built ahead and reused, and that going back with no history lands on a word start.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReadTest extends Phone {

	@BeforeClass
	public static void startReader() throws Exception {
		start();
		write("read.txt", words(600));
	}

	@Test
	public void pagesAndLinesGoForwardAndBackToTheSameText() {
		open("read.txt");
		String first = page();
		// The last entry of pageStack is the page built ahead, and the assertSame after '6' shows
		// that this object becomes currentPage.
		TextBuffer prebuilt = (TextBuffer) reader().pageStack.lastElement();
		assertEquals("next page built in the background", 2, reader().pageStack.size());
		key('6');
		assertSame(prebuilt, reader().currentPage);
		assertTrue(page().startsWith("w"));
		String second = page();
		key(-60);
		String third = page();
		assertNotEquals(second, third);
		key(-59);
		assertEquals(second, page());
		key('4');
		assertEquals(first, page());

		int lineEnd = reader().currentPage.end;
		key('8');
		assertEquals(lineEnd, reader().pageOffset);
		assertEquals(first.split("\n")[1], page().split("\n")[0]);
		key('2');
		assertEquals(first, page());

		key('#');
		assertEquals(1, reader().pageOffset);
		key('9');
		assertTrue(page().startsWith("w1 "));
	}

	@Test
	public void previousPageWithoutHistoryStepsBackToAWordStart() throws Exception {
		open(write("back.txt", words(600)));
		ui(() -> reader().showPage(1000));
		key('4');
		// With no history, '4' moves back from offset 1000 by at most 128 characters.
		assertTrue(reader().pageOffset < 1000 && reader().pageOffset >= 1000 - 128);
		assertTrue(page().startsWith("w"));
	}
}
