/*
 * Checks that Help lists nine topics and that choosing Search opens the readme at its Search
 * section.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class HelpTest extends Phone {

	@Test
	public void helpListsTheTopicsAndJumpsToOne() throws Exception {
		start();
		// Another book open first shows that Help switches the current file.
		open(write("other.txt", words(100)));
		menu("Help");
		List topics = (List) titled("Help topics");
		assertEquals(9, topics.size());
		assertEquals("Reading keys", topics.getString(0));
		select(topics, row(topics, "Search"));
		shown(reader());
		assertEquals("Readme.1.4.txt", book().currentFile);
		assertTrue(page(), page().startsWith("Search\nType the text"));
	}
}
