/*
 * Works the file list through its commands on a phone file system in a temporary folder: listing
 * drives, opening folders and books by name, creating, copying, moving, renaming and deleting
 * books with their .bmk files, and the name and type rules. Helpers reach a folder by typing its
 * path into the name box.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class FilesTest extends Phone {

	@BeforeClass
	public static void startReader() throws Exception {
		start();
		// Created up front so every test can list, open and paste into them.
		for (String folder : new String[] {"a/Text", "a/Misc", "a/Books", "4/Books"}) {
			new File(root, folder).mkdirs();
		}
	}

	/** The file on this machine for a phone path such as a:\Text\b.txt. */
	static File onPhone(String path) {
		// For example, a:\Text\b.txt becomes root/a/Text/b.txt.
		return new File(root, path.replace(":\\", "/").replace('\\', '/'));
	}

	static String put(String path, String text) throws Exception {
		Files.write(onPhone(path).toPath(), text.getBytes());
		return path;
	}

	/** Opens a folder through the file name box of "File...", "New...". */
	static List folder(String path) {
		menu("File...");
		command("New...", shown(book().fileList));
		TextBox box = shown(book().fileNameBox);
		box.setString(path);
		command("OK", box);
		return shown(book().fileList);
	}

	/** Selects the row with the name and presses the command on the file list. */
	static void onFile(String name, String command) {
		List list = book().fileList;
		// row fails the test when no row holds the name.
		list.setSelectedIndex(row(list, name), true);
		command(command, list);
	}

	static String info() {
		return ((StringItem) ((Form) shown(book().infoForm)).get(0)).getText();
	}

	@Test
	public void rootListsConfiguredFoldersMoreLessAndTheMemoryCard() {
		// The short root list holds only Misc and Text; More>> adds MMC at the top and System, and
		// after MMC was visited, <<Less still lists it first.
		List list = folder("a:\\");
		assertEquals("Misc", list.getString(0));
		assertEquals("Text", list.getString(1));
		assertEquals(2, list.size());
		command("More>>", list);
		list = shown(book().fileList);
		assertEquals("MMC", list.getString(0));
		row(list, "System");
		select(list, 0);
		list = shown(book().fileList);
		assertEquals("MMC\\", list.getTitle());
		row(list, "Books");
		select(list, row(list, "My files"));
		list = shown(book().fileList);
		command("<<Less", list);
		list = shown(book().fileList);
		assertEquals("MMC Misc Text", list.getString(0) + " " + list.getString(1) + " " + list.getString(2));
		assertEquals(3, list.size());
	}

	@Test
	public void opensAFolderAndAFileAndTheNameBoxOpensAFile() throws Exception {
		put("a:\\Text\\story.txt", "Once upon a time.");
		List list = folder("a:\\Text");
		select(list, row(list, "story.txt"));
		shown(reader());
		assertEquals("a:\\Text\\story.txt", book().currentFile);
		assertTrue(page().startsWith("Once upon"));

		put("a:\\Text\\fable.txt", "The fox.");
		menu("File...");
		command("New...", shown(book().fileList));
		book().fileNameBox.setString("fable");
		// A bare name resolves in the folder of the open book, with .txt added.
		command("OK", book().fileNameBox);
		assertEquals("a:\\Text\\fable.txt", book().currentFile);
	}

	@Test
	public void newMakesATextFileAndOpensTheEditor() throws Exception {
		folder("a:\\Misc");
		command("New...", book().fileList);
		TextBox box = shown(book().fileNameBox);
		// An empty name leaves the box shown, titled File name:, until a name is given.
		box.setString("");
		command("OK", box);
		assertSame(box, current());
		assertEquals("File name:", box.getTitle());
		box.setString("notes");
		command("OK", box);
		assertEquals("notes", shown(Book.editBox).getString());
		// The new file starts with its own name as text, which the editor then shows.
		assertEquals("notes", new String(Files.readAllBytes(onPhone("a:\\Misc\\notes.txt").toPath())));
		command("Cancel", Book.editBox);
	}

	@Test
	public void copyAndMoveThenPasteWithTheBookmarks() throws Exception {
		open(put("a:\\Text\\copy.txt", words(300)));
		// The bookmark gives the book a .bmk, so the checks below can see it travel with the copy
		// and the move.
		menu("Add bookmark");
		folder("a:\\Books");
		command("Paste", book().fileList);
		assertEquals("Nothing to paste!", info());

		folder("a:\\Text");
		onFile("copy.txt", "Copy");
		command("OK", shown(book().infoForm));
		folder("a:\\Books");
		command("Paste", book().fileList);
		shown(book().fileList);
		assertTrue(onPhone("a:\\Books\\copy.txt").exists() && onPhone("a:\\Books\\copy.bmk").exists());
		assertTrue(onPhone("a:\\Text\\copy.txt").exists());
		// The pasted book joins the recent files under its new path.
		assertTrue(book().recentFiles.contains("a:\\Books\\copy.txt"));

		onFile("copy.txt", "Move");
		command("OK", shown(book().infoForm));
		folder("a:\\Text");
		command("Paste", book().fileList);
		// Pasting where a file of that name exists is refused.
		assertEquals("a:\\Text\\copy.txt already exists!", info());
		folder("a:\\Misc");
		command("Paste", book().fileList);
		shown(book().fileList);
		assertFalse(onPhone("a:\\Books\\copy.txt").exists() || onPhone("a:\\Books\\copy.bmk").exists());
		assertTrue(onPhone("a:\\Misc\\copy.txt").exists() && onPhone("a:\\Misc\\copy.bmk").exists());
	}

	@Test
	public void renameAndDeleteWithTheBookmarks() throws Exception {
		// The checks below expect each opened book to have a .bmk that rename and delete carry
		// along.
		open(put("a:\\Books\\old.txt", words(300)));
		open(put("a:\\Books\\gone.txt", words(300)));
		folder("a:\\Books");
		onFile("old.txt", "Rename");
		TextBox box = shown(book().renameBox);
		// The rename box shows the name without its extension, and a name already taken retitles
		// it File exists.
		assertEquals("old", box.getString());
		box.setString("gone");
		command("OK", box);
		assertEquals("File exists", shown(box).getTitle());
		box.setString("new");
		command("OK", box);
		shown(book().fileList);
		assertTrue(onPhone("a:\\Books\\new.txt").exists() && onPhone("a:\\Books\\new.bmk").exists());
		assertFalse(onPhone("a:\\Books\\old.txt").exists() || onPhone("a:\\Books\\old.bmk").exists());
		assertTrue(book().recentFiles.contains("a:\\Books\\new.txt"));

		onFile("gone.txt", "Delete");
		command("OK", shown(book().deleteForm));
		shown(book().fileList);
		assertFalse(onPhone("a:\\Books\\gone.txt").exists() || onPhone("a:\\Books\\gone.bmk").exists());
		// gone.txt was the open book; after its deletion, the renamed book is current.
		assertEquals("the open book was deleted", "a:\\Books\\new.txt", book().currentFile);
	}

	@Test
	public void capacityShowsTheFreeSpace() {
		command("Capacity", folder("a:\\Text"));
		assertTrue(info().matches("Free space: \\d+k"));
	}

	@Test
	public void fileNameRules() {
		// A name directly under a drive passes, while a subfolder path or a question mark fails.
		assertTrue(book().isValidFileName("a:\\book.txt"));
		assertFalse(book().isValidFileName("a:\\Text\\book.txt"));
		assertFalse(book().isValidFileName("what?"));
		assertEquals("a:\\Text", book().parentFolder("a:\\Text\\b.txt"));
		assertEquals("a:\\", book().parentFolder("a:\\b.txt"));
		assertNull(book().parentFolder("b.txt"));
		// Types follow the extension in upper or lower case: txt 0, pdb 1, prc 2, tcr 3, anything
		// else -1.
		assertEquals(0, PalmDocReader.getFileType("b.TXT"));
		assertEquals(1, PalmDocReader.getFileType("b.pdb"));
		assertEquals(2, PalmDocReader.getFileType("b.PRC"));
		assertEquals(3, PalmDocReader.getFileType("b.tcr"));
		assertEquals(-1, PalmDocReader.getFileType("b.bmk"));
	}
}
