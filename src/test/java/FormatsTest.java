import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormatsTest extends Phone {

	@BeforeClass
	public static void startReader() throws Exception {
		start();
	}

	/** PalmDoc compression with literals, space pairs and byte escapes (no back references). */
	static byte[] palmDoc(byte[] text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length; i++) {
			int c = text[i] & 0xFF;
			int next = i + 1 < text.length ? text[i + 1] & 0xFF : 0;
			if (c == ' ' && next >= 0x40 && next < 0x80) {
				out.write(next ^ 0x80);
				i++;
			} else if (c == 0 || c >= 9 && c < 0x80) {
				out.write(c);
			} else {
				out.write(1);
				out.write(c);
			}
		}
		return out.toByteArray();
	}

	/** A PDB file of the type and creator, its text in records of 1000 bytes. */
	static byte[] pdb(String typeAndCreator, boolean compressed, String text) {
		byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
		int count = (data.length + 999) / 1000;
		byte[][] records = new byte[count + 1][];
		records[0] = ByteBuffer.allocate(16).putShort((short) (compressed ? 2 : 1)).putShort((short) 0)
			.putInt(data.length).putShort((short) count).putShort((short) 1000).array();
		for (int i = 1; i <= count; i++) {
			byte[] part = java.util.Arrays.copyOfRange(data, (i - 1) * 1000, Math.min(data.length, i * 1000));
			records[i] = compressed ? palmDoc(part) : part;
		}
		ByteBuffer pdb = ByteBuffer.allocate(80 + 8 * records.length + data.length * 2);
		pdb.put("book".getBytes(), 0, 4).position(60);
		pdb.put(typeAndCreator.getBytes()).position(76);
		pdb.putShort((short) records.length);
		int offset = 80 + 8 * records.length;
		for (byte[] record : records) {
			pdb.putInt(offset).putInt(0);
			offset += record.length;
		}
		pdb.position(80 + 8 * records.length);
		for (byte[] record : records) {
			pdb.put(record);
		}
		return java.util.Arrays.copyOf(pdb.array(), offset);
	}

	/** All text of the open book, read across its records. */
	static String text() {
		return reader().readPageText(0, BookReader.fileLength);
	}

	@Test
	public void textBooks() throws Exception {
		String source = words(300);
		open(write("plain.txt", source));
		assertEquals(source, text());
	}

	@Test
	public void palmDocBooksUncompressedAndCompressedWithTheirPageCache() throws Exception {
		String source = words(900);
		open(write("raw.pdb", pdb("TEXtREAd", false, source)));
		assertEquals(source, text());
		open(write("packed.pdb", pdb("TEXtREAd", true, source)));
		assertEquals(source, text());
		assertEquals(source.substring(990, 1020), reader().readPageText(990, 30));

		int[] cache = bookmarkWords("packed.bmk");
		int pages = (source.length() + 999) / 1000;
		assertEquals(-5, cache[0]);
		assertEquals(16 + 2 * pages + 2 * (pages & 1), cache[1]);
		assertEquals(read("packed.pdb").length, cache[3]);
		assertEquals(1000, cache[4] & 0xFFFF);

		key('6');
		menu("Add bookmark");
		command("Cancel", book().bookmarkList);
		int marked = reader().getBookmark(0);
		open("raw.pdb");
		open("packed.pdb");
		assertEquals(marked, reader().getBookmark(0));
		assertEquals(marked, reader().pageOffset);
		assertEquals(cache[1], bookmarkWords("packed.bmk")[1]);

		menu("Edit...");
		ui(() -> { });
		assertSame("a PalmDoc book is not edited", reader(), current());
	}

	@Test
	public void htmlInsideAPalmDocBookBecomesTextCompressedOrNot() throws Exception {
		for (boolean compressed : new boolean[] {true, false}) {
			open(write(compressed + ".pdb", pdb("TEXtREAd", compressed,
				"<html><body><h1>Menu</h1><p>Fish &amp; chips &lt;3&gt;</p><p>Caf&eacute;&#33; &#x41;B</p>"
				+ "<br>soft&shy;ware</body></html>")));
			assertEquals("\n\n(*)Menu\n\nFish & chips <3>\n\nCaf\u00e9! AB\nsoft\u00adware", text());
		}
	}

	@Test
	public void mobiBook() throws Exception {
		String source = words(400);
		open(write("mobi.prc", pdb("BOOKMOBI", true, source)));
		assertEquals(source, text());
	}

	@Test
	public void dictionaryPackedBook() throws Exception {
		String[] entries = new String[256];
		ByteArrayOutputStream tcr = new ByteArrayOutputStream();
		tcr.write("!!8-Bit!!".getBytes());
		for (int i = 0; i < 256; i++) {
			entries[i] = i < 128 ? "" + (char) i : "w" + (i - 128) + " ";
			tcr.write(entries[i].length());
			tcr.write(entries[i].getBytes());
		}
		String source = words(3000);
		for (int i = 0; i < source.length(); ) {
			int code = source.charAt(i);
			for (int e = 255; e >= 128; e--) {
				if (source.startsWith(entries[e], i)) {
					code = e;
					break;
				}
			}
			tcr.write(code);
			i += entries[code].length();
		}
		open(write("dict.tcr", tcr.toByteArray()));
		assertEquals(source, text());
	}

	static String decoded(byte[] data, boolean html) {
		PalmDocReader file = new PalmDocReader();
		file.workBuffer = new byte[64];
		byte[] text = html ? file.decodeHtmlEntities(data) : file.decompressPalmDoc(data);
		return new String(text, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void palmDocDecompression() {
		assertEquals("a\u00e9\u0001b", decoded(new byte[] {'a', 2, (byte) 0xE9, 1, 'b'}, false));
		assertEquals("x Ab", decoded(new byte[] {'x', (byte) 0xC1, 'b'}, false));
		assertEquals("abcdeabcd", decoded(new byte[] {'a', 'b', 'c', 'd', 'e', (byte) 0x80, 0x29}, false));
		assertEquals("aaaaaa", decoded(new byte[] {'a', (byte) 0x80, 0x0A}, false));
		assertEquals("   ", decoded(new byte[] {(byte) 0x80, 0x28}, false));
		assertEquals("ab", decoded(new byte[] {'a', 'b', 5, 'c'}, false));
	}

	@Test
	public void htmlEntitiesAndTags() {
		assertEquals("\u00a9 \u00ff\u0000x", decoded("&copy;\n\n&yuml;&#8364;x".getBytes(), true));
		assertEquals("a\nb\nc\nd", decoded("a<li>b<br>c<br/>d<blink>".getBytes(), true));
	}
}
