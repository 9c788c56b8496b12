/*
 * Checks bookmarks made by keys and menu commands against the .bmk file beside the book, read as
 * little-endian words: page offset, furthest offset, then one word per bookmark, behind a header
 * when one is present.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarksTest extends Phone {

	@BeforeClass
	public static void startReader() throws Exception {
		start();
	}

	@Test
	public void addJumpClearAndMoveBookmarksKeptInTheBmkFile() throws Exception {
		open(write("marks.txt", words(600)));
		key('6');
		key('6');
		int marked = reader().pageOffset;
		menu("Add bookmark");
		List list = shown(book().bookmarkList);
		assertEquals("Bookmarks (1)", list.getTitle());
		assertEquals(marked, bookmarkWords("marks.bmk")[2]);

		command("Cancel", list);
		hold('1');
		assertEquals(0, reader().pageOffset);
		menu("Go to...");
		select(book().gotoList, 1);
		select(shown(book().bookmarkList), 0);
		assertEquals(marked, reader().pageOffset);

		key('6');
		key('7');
		key('6');
		key('7');
		int moved = reader().pageOffset;
		assertEquals(2, reader().bookmarks.size());
		assertEquals(moved, reader().getBookmark(1));
		// Word 3 is bookmark 1; its sign bit marks it selected, and reopening the book restores it
		// as selectedBookmark.
		assertEquals("selected", Integer.MIN_VALUE | moved, bookmarkWords("marks.bmk")[3]);

		open("Readme.1.4.txt");
		open("marks.txt");
		assertEquals(moved, reader().pageOffset);
		assertEquals(moved, reader().selectedBookmark);
		assertEquals(2, reader().bookmarks.size());

		menu("Add bookmark");
		list = shown(book().bookmarkList);
		list.setSelectedIndex(0, true);
		command("Clear", list);
		list = shown(book().bookmarkList);
		assertEquals("Bookmarks (1)", list.getTitle());
		command("Clear all", list);
		assertEquals("Bookmarks (0)", shown(book().bookmarkList).getTitle());
		// With every bookmark cleared, the file keeps only its two offset words.
		assertEquals(2, bookmarkWords("marks.bmk").length);
	}

	@Test
	public void headerOfTheBmkFileIsSteppedOverAndKept() throws Exception {
		write("header.txt", words(600));
		ByteBuffer bmk = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		// Word 1 gives the header length, 16 bytes, so -5, 16, 0 and 1234 are stepped over and
		// 700, 900, 300 are read as page, furthest and bookmark.
		bmk.putInt(-5).putInt(16).putInt(0).putInt(1234).putInt(700).putInt(900).putInt(300);
		write("header.bmk", bmk.array());
		open("header.txt");
		assertEquals(700, reader().pageOffset);
		assertEquals(900, reader().furthestOffset);
		assertEquals(300, reader().getBookmark(0));

		menu("Add bookmark");
		int[] saved = bookmarkWords("header.bmk");
		// The header comes back unchanged, and the new bookmark, the page offset 700, is appended
		// after 300.
		assertArrayEquals(new int[] {-5, 16, 0, 1234, 700, 900, 300, 700}, saved);
	}
}
