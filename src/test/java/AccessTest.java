/*
 * With file access refused by a property set before start, the warning appears, returns after OK,
 * and Exit ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class AccessTest extends Phone {

	@Test
	public void refusedFileAccessShowsTheWarning() throws Exception {
		System.setProperty("siemens.fs.denied", "true");
		start();
		Displayable warning = titled("Warning");
		assertSame(book().errorScreen, warning);
		command("OK", warning);
		Displayable first = warning;
		// Without this wait, titled would match the first warning at once.
		waitFor(() -> current() != first, "folder list refused");
		assertSame(book().errorScreen, titled("Warning"));
		command("Exit", book().errorScreen);
		ended();
	}
}
