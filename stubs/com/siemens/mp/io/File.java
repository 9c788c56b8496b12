/*
 * Stand-in for the Siemens phone's file system API (com.siemens.mp.io.File), which no registry
 * serves. It does the real file work on this machine: the phone's root is the folder named by the
 * system property "siemens.fs.root" (default "phone", in the working folder). "a:\Text\b.txt"
 * (phone memory) is ROOT/a/Text/b.txt, "4:\..." (memory card) is ROOT/4/..., and names with no
 * drive, and ".", are in the MIDlet's own storage folder, ROOT/a/System/java/46479.
 * When the system property "siemens.fs.denied" is "true", the user has refused file access and
 * every call throws SecurityException.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Hashtable;

public class File {

	private static final Hashtable open = new Hashtable();
	private static int nextHandle = 1;

	/** Returns the file on this machine for a phone path. */
	private static java.io.File local(String name) {
		if ("true".equals(System.getProperty("siemens.fs.denied"))) {
			throw new SecurityException("File access refused");
		}
		String rootName = System.getProperty("siemens.fs.root");
		java.io.File root = new java.io.File(rootName == null ? "phone" : rootName);
		java.io.File storage = new java.io.File(root, "a/System/java/46479");
		storage.mkdirs(); // the phone always has the MIDlet's folder
		String path = name.replace('\\', '/');
		if (path.length() > 1 && path.charAt(1) == ':') {
			return new java.io.File(root, Character.toLowerCase(path.charAt(0)) + path.substring(2));
		}
		return new java.io.File(storage, path);
	}

	private static RandomAccessFile handle(int h) throws IOException {
		RandomAccessFile file = (RandomAccessFile) open.get(new Integer(h));
		if (file == null) {
			throw new IOException("Bad handle " + h);
		}
		return file;
	}

	/** Opens a file for reading and writing at offset 0, creating it when missing. */
	public int open(String name) throws IOException {
		java.io.File f = local(name);
		if (f.isDirectory()) {
			throw new IOException(name + " is a folder");
		}
		RandomAccessFile file = new RandomAccessFile(f, "rw");
		synchronized (open) {
			open.put(new Integer(nextHandle), file);
			return nextHandle++;
		}
	}

	public int close(int h) throws IOException {
		handle(h).close();
		open.remove(new Integer(h));
		return 0;
	}

	public int length(int h) throws IOException {
		return (int) handle(h).length();
	}

	public int seek(int h, int pos) throws IOException {
		handle(h).seek(pos);
		return 0;
	}

	/** Returns the number of bytes read, 0 at the end of the file. */
	public int read(int h, byte[] b, int off, int len) throws IOException {
		return Math.max(0, handle(h).read(b, off, len));
	}

	public int write(int h, byte[] b, int off, int len) throws IOException {
		handle(h).write(b, off, len);
		return len;
	}

	public static int truncate(int h, int size) throws IOException {
		handle(h).setLength(size);
		return 0;
	}

	public static int delete(String name) throws IOException {
		return local(name).delete() ? 1 : -1;
	}

	/** Returns 0 or more when the file exists, less than 0 when not. */
	public static int exists(String name) throws IOException {
		return local(name).exists() ? 0 : -1;
	}

	public static boolean isDirectory(String name) throws IOException {
		return local(name).isDirectory();
	}

	/** Returns more than 0 when renamed, less than 0 when not. */
	public static int rename(String oldName, String newName) throws IOException {
		return local(oldName).renameTo(local(newName)) ? 1 : -1;
	}

	/** Returns more than 0 when copied, less than 0 when not. */
	public static int copy(String source, String target) throws IOException {
		try {
			Files.copy(local(source).toPath(), local(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return 1;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Returns the free bytes of the phone's storage. */
	public static int spaceAvailable() throws IOException {
		return (int) Math.min(Integer.MAX_VALUE, local(".").getUsableSpace());
	}

	/** Returns the names in a folder, folders first and then files, each in name order. */
	public static String[] list(String dir) throws IOException {
		java.io.File folder = local(dir);
		String[] names = folder.list();
		if (names == null) {
			throw new IOException("Cannot list " + dir);
		}
		Arrays.sort(names);
		String[] sorted = new String[names.length];
		int folders = 0, files = names.length;
		for (int i = names.length - 1; i >= 0; i--) {
			if (!new java.io.File(folder, names[i]).isDirectory()) {
				sorted[--files] = names[i];
			}
		}
		for (int i = 0; i < names.length; i++) {
			if (new java.io.File(folder, names[i]).isDirectory()) {
				sorted[folders++] = names[i];
			}
		}
		return sorted;
	}
}
