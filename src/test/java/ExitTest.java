/*
 * Checks that keys keep the backlight on and relight it after it went off, that key -12 saves the
 * position and the recent file list, and that Exit saves and ends.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ExitTest extends Phone {

	@Test
	public void redKeySavesAndExitEnds() throws Exception {
		start();
		open(write("exit.txt", words(600)));
		long light = book().lastActivity;
		Thread.sleep(2);
		key('6');
		assertTrue("keys keep the backlight on", book().lastActivity > light);
		waitFor(() -> book().lightOn, "backlight thread");
		// Zeroing the last activity time lets the light go off without waiting.
		book().lastActivity = 0;
		waitFor(() -> !book().lightOn, "backlight off");
		key('6');
		Thread.sleep(200);
		assertTrue("a key after the light went off turns it on again", book().lightOn);
		int offset = reader().pageOffset;
		key(-12);
		assertEquals(offset, bookmarkWords("exit.bmk")[0]);
		assertTrue(new String(read("prefs.cfg"), StandardCharsets.UTF_16LE).contains("|exit.txt|"));

		key('6');
		menu("Exit");
		assertEquals(reader().pageOffset, bookmarkWords("exit.bmk")[0]);
		ended();
	}
}
