/*
 * Edits a book's first page in the editor box and checks the bytes saved back, with line endings
 * kept as the book has them, then the box's clipboard commands and the text codecs.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class EditTest extends Phone {

	@BeforeClass
	public static void startReader() throws Exception {
		start();
	}

	/** Opens the book, edits its first page into the replacement of its first word, and saves. */
	static void editFirstWord(String name, String book, String word) throws Exception {
		open(write(name, book));
		menu("Edit...");
		TextBox box = shown(Book.editBox);
		String text = box.getString();
		assertTrue(text.length() > 100 && book.replace("\r", "").startsWith(text));
		// textState.length is how many bytes of the book the editor took; the file past that point
		// must come through the save untouched.
		int edited = book().textState.length;
		// Replacing the first two characters, the word "w0", makes the edited text longer, shorter
		// or the same size as the original.
		box.setString(word + text.substring(2));
		command("Save", box);
		shown(reader());
		String crlf = book.contains("\r\n") ? "\r\n" : "\n";
		String expected = (word + text.substring(2)).replace("\n", crlf) + book.substring(edited);
		assertEquals(expected, new String(read(name), StandardCharsets.ISO_8859_1));
		assertTrue(page().startsWith(word + " w1 "));
	}

	@Test
	public void savedSameSizeLongerAndShorterIntoTheFile() throws Exception {
		editFirstWord("same.txt", words(600), "xy");
		editFirstWord("longer.txt", words(600), "longer");
		editFirstWord("shorter.txt", words(600), "s");
		editFirstWord("crlf.txt", words(600).replace("\n", "\r\n"), "crlf");
	}

	@Test
	public void cancelAsksToSave() throws Exception {
		for (String answer : new String[] {"No", "Yes"}) {
			String book = write(answer + ".txt", "One page.\n");
			open(book);
			menu("Edit...");
			shown(Book.editBox).setString("Two pages.\n");
			command("Cancel", Book.editBox);
			// Cancelling after a change asks through saveForm; No keeps the file and Yes writes
			// the new text.
			assertEquals("Text changed", shown(Book.saveForm).getTitle());
			command(answer, Book.saveForm);
			shown(reader());
			assertEquals(answer == "Yes" ? "Two pages.\n" : "One page.\n", new String(read(book)));
		}
	}

	@Test
	public void markCutCopyPaste() throws Exception {
		open(write("clip.txt", "abc\n"));
		menu("Edit...");
		TextBox box = shown(Book.editBox);
		box.setString("abc");
		command("Mark", box);
		box.setString("abc def");
		command("Cut", box);
		// Cut keeps the text up to the mark; Paste then appends what was cut, and after Copy a
		// paste doubles the whole text.
		assertEquals("abc", box.getString());
		command("Paste", box);
		assertEquals("abc def", box.getString());
		command("Copy", box);
		command("Paste", box);
		assertEquals("abc defabc def", box.getString());
		command("Cancel", box);
		command("No", shown(Book.saveForm));
	}

	@Test
	public void textEncodedWithCrLfAsTheBookHasAndWide() {
		// The two flags choose the line ending encodeText writes; decodeText drops \r, and the
		// wide pair is UTF-16LE with \r\n on encode.
		BookReader.newlineSeen = true;
		BookReader.carriageReturnSeen = false;
		assertEquals("a\nb", new String(BookReader.encodeText("a\nb"), StandardCharsets.ISO_8859_1));
		BookReader.carriageReturnSeen = true;
		assertEquals("a\r\nb", new String(BookReader.encodeText("a\nb"), StandardCharsets.ISO_8859_1));
		assertEquals("a\nb", new String(BookReader.decodeText("a\r\nb".getBytes())));
		byte[] wide = BookReader.encodeWide("a\n\u0416");
		assertEquals("a\r\n\u0416", new String(wide, StandardCharsets.UTF_16LE));
		assertEquals("a\n\u0416", BookReader.decodeWide(wide));
	}
}
