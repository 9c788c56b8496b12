/*
 * Starts with no saved state and expects the bundled Readme to be copied to storage and shown. It
 * then opens a book, pages twice, exits and restarts to check that the same book and offset come
 * back.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class StartTest extends Phone {

	@Test
	public void firstStartOpensHelpAndLaterStartReopensLastBookAtItsPage() throws Exception {
		start();
		assertSame(reader(), shown(reader()));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/Readme.1.4.bmk")), read("Readme.1.4.bmk"));
		assertTrue(page().startsWith("Book reader 1.4"));

		open(write("later.txt", words(400)));
		key('6');
		key('6');
		int offset = reader().pageOffset;
		menu("Exit");
		ended();

		start();
		assertEquals("later.txt", book().currentFile);
		assertEquals(offset, reader().pageOffset);
	}
}
