/*
 * Runs forward, reverse and repeated searches through a book that has lowercase "alpha beta"
 * before capitalised "Alpha Beta" and "John Smith". It also checks case matching, name search, the
 * history saved in srch.cfg, and cancelling a long search from its progress form.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class SearchTest extends Phone {
	/**
	 * Lowercase "alpha" comes before "Alpha", so a search that ignores case stops at a different
	 * offset from one that matches case.
	 */
	static final String BOOK = words(400) + "alpha beta\n" + words(100) + "Alpha Beta john smith John Smith\n" + words(100);

	@BeforeClass
	public static void startReader() throws Exception {
		start();
		write("search.txt", BOOK);
	}

	/** Types the text in the search box and presses the command, then waits for the search. */
	static void search(String text, String command) {
		menu("Search...");
		TextBox box = shown(book().searchBox);
		box.setString(text);
		command(command, box);
		finished();
	}

	static void finished() {
		// The empty ui task runs after any UI work the search queued, so the checks that follow
		// see its result.
		waitFor(() -> !book().searchRunning, "search");
		ui(() -> { });
	}

	@Test
	public void searchForwardBackAndWithKeys() {
		open("search.txt");
		search("w50", "Search");
		assertSame(reader(), current());
		int first = BOOK.indexOf("w50 ");
		assertEquals(first, reader().pageOffset);
		// '3' repeats the last search forward to the next match, and '1' goes back to the previous
		// one.
		key('3');
		finished();
		assertEquals(BOOK.indexOf("w50 ", first + 1), reader().pageOffset);
		key('1');
		finished();
		assertEquals(first, reader().pageOffset);

		search("w10 w11", "Reverse search");
		assertEquals(BOOK.indexOf("w10 w11"), reader().pageOffset);
		// w20 and w50 are never next to each other, so the box stays shown with the title "Not
		// found".
		search("w20 w50", "Search");
		assertEquals("Not found", shown(book().searchBox).getTitle());

		// Holding '3' reopens the search box with the last text.
		hold('3');
		assertEquals("w20 w50", shown(book().searchBox).getString());
	}

	@Test
	public void caseNameAndHistory() throws Exception {
		open("search.txt");
		ui(() -> reader().showPage(0));
		search("Alpha", "Search");
		// Case is ignored at this point, so the earlier lowercase match is found first.
		assertEquals(BOOK.indexOf("alpha"), reader().pageOffset);

		ui(() -> reader().showPage(0));
		menu("Search...");
		command("Match case", shown(book().searchBox));
		TextBox box = shown(book().searchBox);
		assertEquals("Find (Match case)", box.getTitle());
		command("Search", box);
		finished();
		assertEquals(BOOK.indexOf("Alpha"), reader().pageOffset);
		menu("Search...");
		command("Ignore case", shown(book().searchBox));
		assertEquals("Find ", shown(book().searchBox).getTitle());

		ui(() -> reader().showPage(0));
		// Name search finds "John Smith" from "JOHN smith" and leaves matchCase set, even though
		// Ignore case was chosen just before.
		search("JOHN smith", "Search Name");
		assertEquals(BOOK.indexOf("John Smith"), reader().pageOffset);
		assertTrue(Book.matchCase);

		String history = new String(read("srch.cfg"), StandardCharsets.UTF_16LE);
		// History is newest first, each term ends with '|', and the name is stored as it appears
		// in the book.
		assertTrue(history, history.startsWith("John Smith|Alpha|"));
		menu("Search...");
		command("\"Alpha\"", shown(book().searchBox));
		assertEquals("Alpha", shown(book().searchBox).getString());
	}

	@Test
	public void cancelStopsALongSearch() throws Exception {
		open(write("long.txt", words(300000)));
		menu("Search...");
		TextBox box = shown(book().searchBox);
		// "zzz" never occurs, so the search runs through all 300000 words unless it is cancelled.
		box.setString("w1 zzz");
		command("Search", box);
		SearchForm progress = shown(book().searchTask);
		ui(() -> progress.commandAction(new Command("Cancel", Command.CANCEL, 1), progress));
		finished();
		assertSame(reader(), current());
	}
}
