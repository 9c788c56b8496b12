/*
 * Checks sending an SMS in parts to a newly typed number and the recipient list read from and
 * saved to contacts.cfg. It also checks calling a number found on the page, the order in which
 * numbers are found, and splitting text into 160- or 70-character parts.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmsTest extends Phone {
	/** What the SMS and Call stand-ins print. */
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeClass
	public static void startReader() throws Exception {
		// Output is captured before start, so the lines that SMS.send and Call.start print to
		// System.out can be checked.
		System.setOut(new PrintStream(printed, true));
		start();
	}

	@Test
	public void sendSmsInPartsToANewNumber() throws Exception {
		// contacts.cfg is UTF-16LE: each number ends with '|' and a NUL closes the list.
		write("contacts.cfg", "+4911111111|\0".getBytes(StandardCharsets.UTF_16LE));
		open(write("sms.txt", words(100)));
		menu("Send SMS...");
		TextBox editor = shown(Book.editBox);
		assertTrue(editor.getTitle().startsWith("SMS ("));
		String text = words(60);
		editor.setString(text);
		command("Save", editor);
		List recipients = shown(book().callList);
		assertEquals("Recipient", recipients.getTitle());
		assertEquals("+4911111111", recipients.getString(1));

		// Row 0 opens the box for a new number, and the stored numbers follow from row 1.
		select(recipients, 0);
		TextBox number = shown(book().newNumberBox);
		command("OK", number);
		assertSame("an empty number keeps the box", number, shown(number));
		number.setString("+4922222222");
		command("OK", number);
		recipients = shown(book().callList);
		assertEquals("+4922222222", recipients.getString(recipients.getSelectedIndex()));
		command("SMS", recipients);
		assertEquals("Message sent!", recipients.getTitle());
		// words(60) is longer than 160 characters, so it goes as two messages: the first 160
		// characters, then the rest.
		assertTrue(printed.toString().contains("SMS to +4922222222: " + text.substring(0, 160) + "\n"
			+ "SMS to +4922222222: " + text.substring(160) + "\n"));
		// The new number is saved ahead of the older one.
		assertEquals("+4922222222|+4911111111|\0", new String(read("contacts.cfg"), StandardCharsets.UTF_16LE));
	}

	@Test
	public void greenKeyCallsANumberOfThePageAndHeldWritesAnSms() throws Exception {
		open(write("call.txt", "Ring +49 (89) 123-4567 today.\n"));
		key(-11);
		assertEquals("Call", shown(book().callList).getTitle());
		// The number's spaces, brackets and dashes are removed: +49 (89) 123-4567 is dialled as
		// +49891234567.
		assertTrue(printed.toString().contains("Call: +49891234567\n"));
		command("Cancel", book().callList);

		hold(-11);
		assertTrue(shown(Book.editBox).getTitle().startsWith("SMS ("));
		command("Cancel", Book.editBox);
	}

	@Test
	public void phoneNumbersLongBeforeShort() throws Exception {
		open(write("numbers.txt", "Call 555-12 or +1 (234) 567.890, fax 98765, 12345678. Not 1234 or 12a4567.\n"));
		// 1234 has too few digits and 12a4567 has a letter inside, so both are dropped. Longer
		// numbers come first, and the two five-digit numbers keep their page order.
		assertEquals(java.util.Arrays.asList("+1234567890", "12345678", "55512", "98765"), book().findPhoneNumbers());
	}

	@Test
	public void messagesSplitIntoParts() {
		String[] parts = new String[8];
		assertEquals(2, reader().splitString(words(60), parts));
		assertEquals(words(60).substring(160), parts[1]);
		String wide = "\u0416" + words(20);
		assertEquals(2, reader().splitString(wide, parts));
		// One non-Latin character limits a part to 70 characters instead of 160.
		assertEquals(70, parts[0].length());
	}
}
