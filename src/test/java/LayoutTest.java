/*
 * Lays out a page from generated text and checks that lines break at spaces within the text width,
 * or after dashes and soft hyphens.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutTest extends Phone {

	@BeforeClass
	public static void startReader() throws Exception {
		start();
	}

	/** Lines of a page laid out from the text, without the page's last line. */
	static String[] lines(String text) {
		byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
		String page = reader().layoutPage(data, 0, '\0', (char) data.length).getText();
		String[] lines = page.split("\n");
		assertTrue(page, lines.length > 3);
		return java.util.Arrays.copyOf(lines, lines.length - 1);
	}

	@Test
	public void wrapsAtSpacesWithinTheWidth() {
		for (String line : lines(words(200))) {
			// Each line is whole words with single spaces, with at most one trailing.
			assertTrue(line, line.matches("(w\\d+ )*w\\d+ ?"));
			assertTrue(line, reader().font.stringWidth(line.trim()) <= reader().textWidth);
		}
	}

	@Test
	public void wrapsAfterADashOrASoftHyphenWhichShowsOnlyThere() {
		for (char separator : new char[] {'-', '\u00ad'}) {
			String text = words(200).replace(' ', separator).replace('\n', separator);
			String joined = "";
			for (String line : lines(text)) {
				assertTrue(line, line.endsWith("" + separator));
				// A dash may also stand inside a line, a soft hyphen only at its end.
				assertTrue(line, separator == '-' || line.indexOf(separator) == line.length() - 1);
				joined += line;
			}
			// With soft hyphens removed, the joined lines form the start of the text.
			assertTrue(text.replace("\u00ad", "").startsWith(joined.replace("\u00ad", "")));
		}
	}
}
