/*
 * Runs the reader against a local HTTP server that serves fixed bodies by path and honours Range
 * requests, and checks downloads started from page links, the download form and the name box. A
 * cut download ends with <<more>>, its URL and the next page number, which the form reads back to
 * resume.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloadTest extends Phone {
	static final Map<String, byte[]> served = new HashMap<String, byte[]>();
	/**
	 * asked opens once /slow.txt is requested; slow holds that request until the test releases it.
	 */
	static final CountDownLatch asked = new CountDownLatch(1), slow = new CountDownLatch(1);
	static String site;

	/** An HTTP server on this machine that answers Range requests with 206, then the MIDlet. */
	@BeforeClass
	public static void startServerAndReader() throws Exception {
		// Port 0 lets the system pick a free port, read back into site below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool, so the held /slow.txt request does not stall other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/slow.txt")) {
				asked.countDown();
				try { slow.await(); } catch (InterruptedException e) { }
			}
			byte[] body = served.get(path);
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Only the digits of the header are kept, so a header such as bytes=128- starts the
			// body at byte 128.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// A length of 0 switches the server to chunked encoding.
				exchange.sendResponseHeaders(range == null ? 200 : 206, path.equals("/chunked.txt") ? 0 : body.length - from);
				exchange.getResponseBody().write(body, from, body.length - from);
			}
			exchange.close();
		});
		server.start();
		site = "http://127.0.0.1:" + server.getAddress().getPort();
		served.put("/books/one.txt", words(50).getBytes());
		served.put("/big.txt", words(400).getBytes());
		served.put("/slow.txt", words(50).getBytes());
		served.put("/chunked.txt", words(400).getBytes()); // sent without its length
		File jad = Files.createTempFile("shortcuts", ".jad").toFile();
		// A copy of the descriptor with one URL entry, which the form offers as its Site command.
		Files.write(jad.toPath(), (new String(Files.readAllBytes(Paths.get("Book.jad")))
			+ "URL-1: Site=" + site + "/big.txt\n").getBytes());
		start(jad.getPath());
	}

	/**
	 * Used only on pages without links, where Download... shows the form directly instead of the
	 * link list.
	 */
	static Form downloadForm() {
		menu("File...");
		command("Download...", shown(book().fileList));
		return shown(Book.downloadForm);
	}

	static String field(Form form, int index) {
		return ((TextField) form.get(index)).getString();
	}

	@Test
	public void linkOfThePageIsDownloadedAndOpened() throws Exception {
		open(write("links.txt", "Index of " + site + "/books/ \nT: Chapter one F: [one]\nT: Two F: [two.txt]\n"));
		menu("File...");
		command("Download...", shown(book().fileList));
		List links = shown(book().downloadList);
		assertEquals("Chapter one ", links.getString(0));
		assertEquals("Two ", links.getString(1));
		select(links, 0);
		Form form = shown(Book.downloadForm);
		// The link [one] resolves against the Index of address and gains .txt.
		assertEquals(site + "/books/one.txt", field(form, 0));
		assertEquals("one.txt", field(form, 1));
		command("OK", form);
		waitFor(() -> "a:\\one.txt".equals(book().currentFile) && current() == reader(), "download opened");
		assertEquals(words(50), reader().readPageText(0, BookReader.fileLength));
	}

	@Test
	public void shortcutAndPageRangeEndWithMoreAndTheNextPage() throws Exception {
		open(write("plain.txt", "No links here."));
		Form form = downloadForm();
		command("Site", form);
		assertEquals(site + "/big.txt", field(form, 0));
		assertEquals("big.txt", field(form, 1));
		((TextField) form.get(2)).setString("2");
		((TextField) form.get(3)).setString("2");
		command("OK", form);
		waitFor(() -> "a:\\big.txt".equals(book().currentFile) && current() == reader(), "download opened");
		String text = reader().readPageText(0, BookReader.fileLength);
		String url = site + "/big.txt";
		// Both totals reduce to the body length divided by 128; the copied text is bytes 128 to
		// 384, closed by <<more>> and the address of page 3.
		assertEquals(url + "\nPage 2 of " + (128 + words(400).length() - 128) / 128 + "\n\n"
			+ words(400).substring(128, 384) + "\n<<more>>\n" + url + "\nPage 3 of "
			+ words(400).length() / 128 + "\n\n", text);
		// With the page at the <<more>> line, the form takes its page number from the text after
		// it.
		ui(() -> reader().showPage(text.indexOf("<<more>>")));
		form = downloadForm();
		assertEquals("3", field(form, 2));
		command("OK", form);
		waitFor(() -> current() == reader() && page().startsWith(url + "\nPage 3 of"), "resumed download");
		// The resumed file ends with the body from byte 256 on.
		assertTrue(reader().readPageText(0, BookReader.fileLength).endsWith("\n\n" + words(400).substring(256)));
	}

	@Test
	public void emptyFirstPageIsPageOneAndAPartOfUnknownLengthEndsWithMore() throws Exception {
		open(write("plain.txt", "No links here."));
		Form form = downloadForm();
		((TextField) form.get(0)).setString(site + "/chunked.txt");
		((TextField) form.get(1)).setString("chunked.txt");
		((TextField) form.get(2)).setString("");
		((TextField) form.get(3)).setString("2");
		command("OK", form);
		waitFor(() -> "a:\\chunked.txt".equals(book().currentFile) && current() == reader(), "download opened");
		// An empty first page counts as page one; with no length known, the header lines are left
		// out and the closing line has no total.
		assertEquals(words(400).substring(0, 256) + "\n<<more>>\n" + site + "/chunked.txt\nPage 2\n\n",
			reader().readPageText(0, BookReader.fileLength));
	}

	@Test
	public void cancelAndServerErrorEndInTheNameBox() throws Exception {
		open(write("before.txt", "Before."));
		menu("File...");
		command("New...", shown(book().fileList));
		book().fileNameBox.setString(site + "/slow.txt");
		command("OK", book().fileNameBox);
		PageDownloader downloader = shown(book().downloader);
		asked.await(); // connecting
		// Cancel arrives while the server still holds the request.
		ui(() -> downloader.commandAction(new Command("Cancel", Command.CANCEL, 1), downloader));
		slow.countDown();
		TextBox box = (TextBox) titled("Download cancelled");
		// The name box offers the planned file name again, and the open book stays current.
		assertEquals("a:\\slow.txt", box.getString());
		assertEquals("before.txt", book().currentFile);

		box.setString(site + "/missing.txt");
		command("OK", box);
		titled("IO Error");
		assertEquals("before.txt", book().currentFile);
	}

	@Test
	public void urlAndPageNumberFoundInText() {
		assertEquals("http://h/x.txt", book().extractUrl("see http://h/x.txt\nPage 5 of 9"));
		// The page number after the URL is stored in downloadFirstPage; the second text, with a
		// period after the URL, leaves it at 5.
		assertEquals("5", Book.downloadFirstPage);
		assertEquals("http://h/y.txt", book().extractUrl("at http://h/y.txt. Page 7 of 9"));
		assertEquals("5", Book.downloadFirstPage);
		assertNull(book().extractUrl("no address"));
	}
}
