import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Vector;

public class PalmDocReader {

	/*
	 * This class handles file read/write operations. Plain files are passed
	 * through; PDB/PRC e-books (TEXt/REAd, TEXt/TlDc, BOOK/MOBI) and
	 * "!!8-Bit!!" dictionary-packed files are decompressed page by page when
	 * reading, optionally converting HTML markup to plain text.
	 */

	private static final int HEAD_PAGE0 = 86; // PDB header up to the first text record entry
	private static final int HEAD_ToC = 86; // ToC entry of the first text record
	private static final int HEAD_COMP = 16; // size of record 0 header

	// file handler
	public File file;
	public int fileHandle = -1;
	public String path;

	// read access
	public int length = 0;
	public int position = 0;

	public boolean parsed; // file is PDB or PRC?
	public boolean compressed; // page data must be decoded

	public boolean hasHeader; // recognised PDB type and creator
	public int recordCount; // number of records in the PDB

	public int dbType; // PDB type
	public int creator;

	public int compressionType = 0; // 2=PALMDOC
	public long textLength = 0; // unpacked file size (can read as int)
	public int pageCount; // count of first records (without header)
	public int pageSize; // nominal length of one block
	public int chunkStart;
	public byte[] headerBuf;
	public byte[] workBuffer; // decoding work buffer
	public int[] pageSizes; // unpacked size of each page

	// convert HTML tags and entities to plain text
	public boolean htmlMode = false;
	// entity names, 6 characters each, starting at code 160
	public final static String entityTable =

	"nbsp  iexcl cent  pound currenyen   brvbarsect  uml   "
	+ "copy  ordf  laquo not   shy   reg   macr  deg   "
	+ "plusmnsup2  sup3  acute micro para  middotcedil "
	+ "sup1  ordm  raquo frac14frac12frac34iquest"

	+ "AgraveAacuteAcirc AtildeAuml  Aring AElig CcedilEgrave"
	+ "EacuteEcirc Euml  IgraveIacuteIcirc Iuml  ETH   NtildeOgrave"
	+ "OacuteOcirc OtildeOuml  times OslashUgraveUacuteUcirc Uuml  YacuteTHORN szlig "
	+ "agraveaacuteacirc atildeauml  aring aelig ccedilegrave"

	+ "eacuteecirc euml  igraveiacuteicirc iuml  eth   ntildeograve"
	+ "oacuteocirc otildeouml  divideoslashugraveuacuteucirc uuml  yacutethorn yuml  ";

	public Vector cacheData = null;
	public Vector cacheKeys = null;
	public static int cacheCapacity = 5; // max blocks to cache

	// dictionary decoding
	public char[] dictWidths = null, dictOffsets = null; // entry lengths and
															// offsets
	public byte[] dictData = null; // dictionary entries
	public boolean dictionaryMode = false; // dictionary mode compression
	public int dictStart = 0; // offset of packed data in file

	/**
     * Constructor
     */
	public PalmDocReader() {
		fileHandle = -1;
		length = 0;
		position = 0;
		reset();

		file = new File();

	}

	/**
	 * Truncates a file.
	 */
	public final void truncate(int handle, int size) throws IOException {
		File.truncate(handle, size);
	}

	/**
	 * Open a file.
	 */
	public final int open(String filename) throws IOException {
		this.path = filename;

		// make sure handles are cleared!
		reset();

		// let the file layer deal with the not found errors
		fileHandle = file.open(filename);

		// opened - do we have a file with proper extension?
		if (fileHandle >= 0 && getFileType(filename) > 0) {
			parseHeader();
		} // there is header

		return fileHandle;
	}

	// returns unpacked text length for parsed books, otherwise the file length
	public final int getLength(int h) throws IOException {
		if (parsed)
			return (int) (textLength);
		else {
			length = file.length(h);
			return length;
		}
	}

	// reset all tokenizer variable - in case we change files
	public final void reset() {
		// reset variables;
		chunkStart = 0;
		position = 0;
		dictionaryMode = false;
		compressed = false;

		hasHeader = false;
		parsed = false;
		htmlMode = false;
		recordCount = 0;
		creator = 0;
		dbType = 0;

		compressionType = 0;
		textLength = 0L;
		pageSize = 0;
		pageCount = 0;
		headerBuf = new byte[HEAD_PAGE0]; // reusable
		workBuffer = null; // allocate later
		pageSizes = null; // allocate on demand

		dictWidths = null;
		dictOffsets = null;
		workBuffer = null;

		if (cacheData != null) {
			cacheData.removeAllElements();
			cacheKeys.removeAllElements();
		}
		cacheData = null;
		cacheKeys = null;
	}

	/*
	 * Close the file.
	 * 
	 * Returns the code from the file layer.
	 */
	public final int close(int h) throws IOException {
		reset();
		return file.close(h);
	}

	/**
	 * Changes offset in the file ('seek')
	 * 
	 * Returns: int code (0 is OK)
	 */
	public final int seek(int h, int pos) throws IOException {
		if (!parsed)
			return file.seek(h, pos);
		// Seeking to exactly textLength is allowed and gives end of text on the next read.
		if (pos > textLength) {
			return -1; // beyond end
		}
		position = pos;
		return 0;
	}

	/**
	 * Finds the index of the page where the book content is located.
	 * 
	 * Updates 'chunkStart'
	 */
	private final int findPageIndex(int start) throws IOException {
		int page = 0, pos = 0, pageLen;
		for (; page < pageCount; page++) {
			pageLen = pageSizes[page];
			if (pageLen < 0) {
				// A size of -1 or below is read from the page itself. The pageSizes filled by
				// parseHeader always hold values of 0 or more.
				pageLen = readPage(page).length; // single page
			}
			if (pos + pageLen > start)
				break;
			pos += pageLen;
		}
		chunkStart = pos;
		return page;
	}

	/**
	 * Low level read routine, read()
	 */
	public final int readBytes(int h, byte[] b, int offset, int numBytes) throws IOException {
		if (!parsed)
			return file.read(h, b, offset, numBytes);

		// decompressed reader branch:

		int total = 0; // total bytes read
		int bufPos = offset;
		int remain = numBytes;

		// Seeking in a parsed book only sets position; this call moves chunkStart to the first
		// byte of the page that contains position.
		int pageIdx = findPageIndex(position); // adjusts chunkStart

		byte[] pageData;
		int pageLen;
		int copyLen;
		int startOffset;

		while (remain > 0) {
			if (pageIdx >= pageCount) {
				break; // end of text
			}
			pageData = getPage(pageIdx);
			startOffset = position - chunkStart;
			pageLen = pageData.length;
			copyLen = Math.min(remain, pageLen - startOffset);
			System.arraycopy(pageData, startOffset, b, bufPos, copyLen);
			remain -= copyLen;
			position += copyLen;
			total += copyLen;
			bufPos += copyLen;
			pageIdx++;
			chunkStart += pageLen;
		}

		return total;
	}

	/**
	 * Low level write(), appends bytes to an open file.
	 * 
	 * Operation is prohibited if we read a parsed PDB file.
	 */
	public final int write(int h, byte[] b, int offset, int length) throws IOException {

		if (parsed)
			return 0;

		return file.write(h, b, offset, length);
	}

	public static int deleteFile(String file) throws IOException {
		return File.delete(file);
	}

	public static int fileExists(String file) throws IOException {
		return File.exists(file);
	}

	public static boolean isDirectory(String file) throws IOException {
		return File.isDirectory(file);
	}

	public static int renameFile(String oldName, String newName)
			throws IOException {
		return File.rename(oldName, newName);
	}

	public static int getSpaceAvailable() throws IOException {
		return File.spaceAvailable();
	}

	public static int copyFile(String sourcePath, String toPath)
			throws IOException {
		return File.copy(sourcePath, toPath);
	}

	public static String[] listFiles(String dir) throws IOException {
		return File.list(dir);
	}

	/**
	 * Reads a little-endian int from the 4-byte slot number 'line'.
	 */
	public static int readWordAt(byte[] b, int line) {

		// byte offset of the slot
		int offset = line * 4;

		int out = 0;
		// Little-endian order: byte 0 is the least significant, unlike readInt, which reads
		// big-endian PDB fields.
		for (int i = 3; i >= 0; i--) {
			out <<= 8;
			out |= (b[i + offset] & 0x000000FF);
		}
		return out;
	}

	public static void writeWord(int val, byte[] b, int line) {

		// byte offset of the slot
		int offset = line * 4;

		for (int i = 4; i > 0; i--, offset++) {
			b[offset] = (byte) (val & 0xFF);
			val >>= 8;
		}
	}

	public static int getFileType(String filename) {
		int suffixPos = filename.length();
		if (suffixPos > 4) {
			suffixPos = ".txt|.TXT|.pdb|.PDB|.prc|.PRC|.tcr|.TCR"
					.indexOf(filename.substring(suffixPos - 4));
			if (suffixPos >= 0) {
				// Each suffix takes 5 characters, so dividing by 10 gives 0 for .txt/.TXT, 1 for
				// .pdb/.PDB, 2 for .prc/.PRC and 3 for .tcr/.TCR. Only types above 0 are parsed.
				return suffixPos / 10;
			}
		}
		return -1;
	}

	/*
	 * Decode dictionary-packed text
	 */
	public final synchronized byte[] dictionaryDecode(byte[] data) {
		int len = 0;
		int ch;

		for (byte b : data) {
			// Each input byte is replaced by its dictionary entry; output that would overflow
			// workBuffer is cut off at the last whole entry.
			ch = b & 0x00FF;
			char width = dictWidths[ch];
			if (len + width > workBuffer.length) {
				break; // output buffer full
			}
			System.arraycopy(dictData, dictOffsets[ch], workBuffer, len, width);
			len += width;
		}

		byte[] output = new byte[len];
		System.arraycopy(workBuffer, 0, output, 0, len);
		return output;
	}

	/*
	 * Convert HTML entities to text or special symbols
	 */
	public final synchronized byte[] decodeHtmlEntities(byte[] data) {

		try {
			char ch;
			int entity = 0; // non-zero while inside a tag or entity
			int endChar = 0; // character closing the current tag or entity
			// start=start position of the tag, end=rendering position of
			// pulled data
			int start = 0, end, length = data.length;
			char c;
			int code;
			byte tag[] = new byte[10];
			int tagPos = 0; // position in tag buffer
			int i = 0;

			for (end = 0; i < length; i++) {
				ch = (char) (data[i] & 0x00FF);
				if (entity != 0) { // decode tag
					if (ch == endChar) { // valid tag
						// c = lower tag character
						c = Character
								.toLowerCase((char) (tag[0] & 0x00FF));
						entity = 0;

						if (endChar == '>') { // process <tag>
							code = 0;
							switch (c) {
							case 'b':
							case 'l': // <br> or <li>
								// The second character must be the last one or be followed by a
								// space or "/", so <br>, <br /> and <br/> match and longer tags
								// starting with b or l do not.
								if (tagPos == 2 || (tagPos > 2 && (tag[2] == ' ' || tag[2] == '/'))) {
									code = '\n'; // line break 10
								}
								break;
							case 'p': // <p> or </p>
								// A lone "p" or "p " matches <p>. </p> matches only through the
								// "/" case, which this switch does not have, so it adds nothing.
								if (tagPos == 1 || tag[1] == ' ') {
									// trim previous spaces
									while (end > 0 && workBuffer[end - 1] <= ' ')
										end--;
									// new paragraph
									if (end > 0)
										workBuffer[end++] = '\n';
									code = '\n'; // 10
								}
								break;
							case 'h': // heading: draw paragraph lines around
								if (i > start && Character
										.isDigit((char) (tag[1] & 0x00FF))) {
									System.arraycopy(paragraphMarker, 0,
											workBuffer, end,
											paragraphMarker.length);
									end += paragraphMarker.length;
								}
								break;
							}
							if (code > 0)
								workBuffer[end++] = (byte) code; // single tag
						} else if (endChar == ';') { // decode
														// &....name;
							code = 0;
							switch (c) {
							case 'a':
								if (tagPos == 3) {
									code = '&';
								} // &amp;
								break;
							case 'l':
								if (tagPos == 2) {
									code = '<';
								} // &lt;
								break;
							case 'g':
								if (tagPos == 2) {
									code = '>';
								} // &gt;
								break;
							case 'q':
								if (tagPos == 4) {
									code = '"';
								} // &quot;
								break;
							case 's':
								if (tagPos == 3) {
									code = '\u00AD';
								} // &shy;
								break;
							case 'n':
								if (tagPos == 4) {
									code = ' ';
								} // &nbsp;
								break;
							case '#': { // decode &#nnn; or &#xhh;
								if (tagPos > 2) {
									if (tag[1] != 'x' && tag[1] != 'X') {
										// &#nnn;
										while (++start < i) {
											code = 10 * code + ((data[start] & 0x00FF) - 48);
										}
									} else {
										// &#xhh;
										try {
											code = Integer.parseInt(
													new String(tag, 2,
															tagPos - 2), 16);
										} catch (Exception ex) {
										}
									}
									// Codes above 255 do not fit in one output byte, so they are
									// dropped and written as a 0 byte.
									if (code > 255) {
										code = 0; // avoid overflow
										break;
									}
									if (code == 160)
										code = ' ';
								}
								break;
							}
							}

							if (code == 0) { // use HTML table &nbsp; &shy;
								String lookUp = new String(tag, 0, tagPos);
								// A match is expected at a 6-character boundary: "copy" is at
								// position 54, and 160 + 54 / 6 gives 169.
								int pos = entityTable.indexOf(lookUp);
								if (pos >= 0) {
									code = 160 + pos / 6;
								}
							}
							workBuffer[end++] = (byte) code;

						}

					} else if (tagPos < 10) { // build tag
						tag[tagPos++] = (byte) (ch);
					}
				}

				else if (ch == '<' || ch == '&') { // begin tag parsing
					entity = 1;
					start = i + 1;
					tagPos = 0;
					endChar = (ch == '<' ? '>' : ';');
				}

				else if (ch == '\n' || ch == ' ') { // other Trim whitespace to
													// single spaces
					if (end == 0 || workBuffer[end - 1] != ' ')
						workBuffer[end++] = ' ';
				}

				else if (ch > 13) { // copy any other char as is, skip
									// control characters up to 13
					workBuffer[end++] = (byte) ch;
				}
			}

			byte[] output = new byte[end];
			System.arraycopy(workBuffer, 0, output, 0, end);
			return output;

		} catch (Exception ex) {

			htmlMode = false;
		}

		return data;
	}

	/*
	 * Read a big-endian int
	 */
	public final int readInt(byte[] data, int start) {

		int output = 0;
		for (int i = 0; i <= 3; i++) {
			output <<= 8;
			output |= (data[i + start] & 0x000000FF);
		}

		return output;
	}

	/*
	 * Read a big-endian short
	 */
	public final int readShort(byte[] data, int start) {

		int output = (data[start] & 0x00FF) << 8;
		output |= (data[start + 1] & 0x00FF);
		return output;
	}

	/**
	 * Get offset of one of the ToC entries.
	 */
	public final int readRecordOffset(int pageNo) {
		try {
			file.seek(fileHandle, pageNo);
			file.read(fileHandle, headerBuf, 0, 4);
			return readInt(headerBuf, 0);
		} catch (Exception ex) {
			return 0;

		}
	}

	/**
	 * Low level PDB page load routine. Doesn't touch cache. Adjusts
	 * pageSizes[page]. Decompresses and returns page data
	 */
	public final byte[] readPage(int pageIndex) throws IOException {

		byte[] b = null;

		int start, pageLen;

		// retrieve compressed data block from open file
		if (dictionaryMode) {
			start = dictStart + pageSize * pageIndex;

			if (pageIndex == pageCount - 1) {
				pageLen = file.length(fileHandle) - start;
			} else {
				pageLen = pageSize;
			}
		} else {

			// Record offsets are 8 bytes apart in the ToC, starting at HEAD_ToC; the last text
			// record runs to the end of the file.
			start = readRecordOffset(HEAD_ToC + 8 * pageIndex);

			// The check against recordCount - 2 assumes the text records are every record but
			// record 0; for other layouts, the last text page ends at the next record's offset.
			if (pageIndex == recordCount - 2) {
				pageLen = file.length(fileHandle) - start;
			} else {
				pageLen = readRecordOffset(HEAD_ToC + 8 * (pageIndex + 1))
						- start;
			}
		}
		int fileLen = file.length(fileHandle);
		// Offsets are checked against the file length before allocating, so a bad ToC raises
		// IOException instead of a huge allocation or a short read.
		if (start < 0 || pageLen < 0 || start > fileLen
				|| pageLen > fileLen - start) {
			throw new IOException("Invalid record " + pageIndex);
		}
		file.seek(fileHandle, start);
		b = new byte[pageLen];
		file.read(fileHandle, b, 0, pageLen);

		// decompression
		if (compressed) {
			b = dictionaryMode ? dictionaryDecode(b) : decompressPalmDoc(b);
		}
		if (htmlMode) { // decode &lt;HTML&gt; tag/entity stream
			b = decodeHtmlEntities(b);
		}

		pageSizes[pageIndex] = b.length;
		return b;
	}

	public static byte[] paragraphMarker = { '\n', '\n', '(', '*', ')' };

	/**
	 * Decoded PDB page - from cache or real.
	 */
	public final byte[] getPage(int pageIndex) throws IOException {

		int idx;
		byte[] data = null;

		// is requested page in cache?
		Integer key = new Integer(pageIndex);
		idx = cacheKeys.indexOf(key);
		if (idx >= 0) {
			// read directly from cache (fast)
			data = (byte[]) cacheData.elementAt(idx);
			// When the cache already has the page at index 0, nothing is moved or inserted; any
			// other hit is moved to the front, which keeps the list ordered most recent first.
			if (idx > 0) { // move to top (tricky for small caches)
				cacheKeys.removeElementAt(idx);
				cacheData.removeElementAt(idx);
			}

		} else { // requires read/decode
			data = readPage(pageIndex);
		}

		// save data to cache
		if (idx != 0) {
			cacheKeys.insertElementAt(key, 0);
			cacheData.insertElementAt(data, 0);
		}

		// trim list if required
		if (cacheKeys.size() >= cacheCapacity) {
			cacheKeys.removeElementAt(cacheCapacity - 1);
			cacheData.removeElementAt(cacheCapacity - 1);
		}

		return data;
	}

	/*
	 * Decompress PalmDoc compressed bytes
	 */
	public final synchronized byte[] decompressPalmDoc(byte[] data) {

		char c, m;
		int pos = 0, dst = 0, j, n;
		int dstLen;
		int len = data.length;

		while (pos < len) {
			c = (char) (data[pos++] & 0x00FF);

			// Values 1 to 8 mean that many literal bytes follow; a literal run that would go past
			// the input or the buffer ends decoding.
			if (0 < c && c < 9) {
				if (pos + c > len || dst + c > workBuffer.length)
					break;
				for (; c > 0; c--)
					workBuffer[dst++] = (byte) (data[pos++] & 0x00FF);
			} else if (c < 128) {
				if (dst >= workBuffer.length)
					break;
				workBuffer[dst++] = (byte) (c & 0x00FF);
			} else if (c >= 192) {
				if (dst + 2 > workBuffer.length)
					break;
				workBuffer[dst++] = (byte) ' ';
				workBuffer[dst++] = (byte) (c ^ 0x80);
			} else {
				if (pos >= len)
					break;
				// Values 128 to 191 start a two-byte back reference: 11 bits of distance and 3
				// bits of length + 3. For example, 0x80 0x29 gives distance 5 and length 4.
				c <<= 8;
				c = (char) (c + (data[pos++] & 0x00FF));
				m = (char) ((c & 0x3FFF) >> 3);
				n = (c & 7) + 3;
				if (dst + n > workBuffer.length)
					break;
				// The copy goes forward one byte at a time, so overlapping references (distance
				// smaller than length) repeat recent output.
				for (dstLen = dst, j = n; j > 0; j--, dstLen++) {
					// A distance that reaches before the start of the output is filled with
					// spaces, because the buffer is decoded one page at a time.
					if (dstLen - m >= 0)
						workBuffer[dstLen] = workBuffer[dstLen - m];
					else
						workBuffer[dstLen] = ' ';
				}
				dst = dstLen;
			}
		}

		byte[] output = new byte[dst];
		System.arraycopy(workBuffer, 0, output, 0, dst);
		return output;
	}

	/**
	 * Read header info (PDB or PRC), if possible.
	 */
	public final void parseHeader() {
		boolean valid = false;
		creator = dbType = 0;

		try {
			valid = (file.read(fileHandle, headerBuf, 0, HEAD_PAGE0) == HEAD_PAGE0);
			if (valid) {
				dbType = readInt(headerBuf, 60);
				creator = readInt(headerBuf, 64);

				hasHeader = (dbType == 0x54455874 && (creator == 0x52454164 || creator == 0x546C4463)) // TEXt
						|| (dbType == 0x424F4F4B && creator == 0x4D4F4249); // BOOK
																			// and
																			// MOBI

				if (hasHeader) {
					recordCount = readShort(headerBuf, 76); // number of records
					int headOffset = readInt(headerBuf, 78);
					file.seek(fileHandle, headOffset);
					valid = (file.read(fileHandle, headerBuf, 0, HEAD_COMP) == HEAD_COMP);
					if (valid) {
						compressionType = readShort(headerBuf, 0);
						textLength = readInt(headerBuf, 4); // indexes 4,5,6,7 of
															// HEAD_COMP
						pageCount = readShort(headerBuf, 8);
						pageSize = readShort(headerBuf, 10);

						compressed = (compressionType == 0x0002);

						parsed = true;
						// The work buffer is at least 12 KB or twice the nominal page size, which
						// leaves room for text that grows while decoding.
						workBuffer = new byte[Math.max(12288, 2 * pageSize)];

					} else {
						hasHeader = false;
					}
				}
				else { // dictionary-packed format
					String head = new String(headerBuf, 0, 9);
					if (head.equals("!!8-Bit!!")) {
						workBuffer = new byte[12 * 1024];
						loadDictionary();
					}

				}

				// set up page lengths, from the cache when it is valid
				if (parsed) {
					pageSizes = new int[pageCount];
					cacheKeys = new Vector();
					cacheData = new Vector();

					String cKey = Book.bookmarkFile(path);
					byte[] cBuf = Book.readFile(cKey);
					int pageLen, length = 0;
					int i, cacheFlags = 0;
					boolean init = false, check = false;
					int fileLen = file.length(fileHandle);

					// does the cache entry belong to this file?
					check = (cBuf.length - 16 >= pageCount * 2)
							&& (readWordAt(cBuf, 3) == fileLen);

					if (check) {
						i = readWordAt(cBuf, 0);
						cacheFlags = readWordAt(cBuf, 2);
						htmlMode = (cacheFlags & 1) != 0;

						// Slot 0 is -5 once the page lengths are known to be final; other values from -4
						// to -1 are rewritten to -5 here, but only when the HTML flag is off.
						if (i == -5) { // no decoding required
							init = true;

						}

						// mark the entry with the -5 marker and keep it
						else if (!htmlMode && i > -5 && i < 0) {

							writeWord(-5, cBuf, 0);
							Book.writeFile(cKey, cBuf, 4, false, 0);
							init = true;

						}
					}

					// use the cached page lengths
					if (init) {
						// Cached page lengths are two bytes, low byte first, from byte 16 on, so a
						// page longer than 65535 bytes cannot be stored.
						int ptr = 16;
						for (i = 0; i < pageCount; i++) {
							pageLen = (cBuf[ptr++] & 0x0FF);
							pageLen += (cBuf[ptr++] & 0x0FF) << 8;
							length += pageLen;
							pageSizes[i] = pageLen;
						}
					}

					else { // force decoding, build/rebuild lengths cache, then
							// inject into our db
						byte[] firstChunk = getPage(0); // caches first item

						// detect HTML(PRC?): convert instead of pass thru.
						if (firstChunk.length > 15) {
							String head = new String(firstChunk, 0, 15).trim();
							if (head.charAt(0) == '<'
									&& (head.indexOf("HTML") > 0 || head
											.indexOf("html") > 0)) {
								htmlMode = true;
								cacheFlags = 1;
								// drop the cached undecoded first page
								cacheKeys.removeAllElements();
								cacheData.removeAllElements();
							}
						}

						// whether a cache entry already exists
						boolean cacheExists = cBuf.length != 0;

						// The entry is 16 header bytes plus two bytes per page, padded to a multiple
						// of 4; 3 pages give 16 + 6 + 2 = 24 bytes.
						pageLen = 16 + 2 * pageCount;
						if ((pageCount & 1) != 0) {
							pageLen += 2;
						}

						byte[] nBuf = new byte[pageLen];

						// write lengths directly to array
						writeWord(-5, nBuf, 0);
						writeWord(pageLen, nBuf, 1);
						writeWord(cacheFlags, nBuf, 2);
						writeWord(fileLen, nBuf, 3);

						// read each page, updating status for large files
						length = 0;
						int ptr = 16;
						long t1 = System.currentTimeMillis();
						for (i = 0; i < pageCount; i++) {

							pageLen = readPage(i).length;
							length += pageLen;

							nBuf[ptr++] = (byte) (pageLen & 0x0FF);
							nBuf[ptr++] = (byte) (pageLen >> 8 & 0x0FF);

							// update progress after 1 second
							long t2 = System.currentTimeMillis();
							if (t2 - t1 > 1000) {
								Book.instance.showIndexProgress((i * 100 / pageCount));
								t1 = t2;
							}
						}

						// save the book info
						Book.writeFile(cKey, nBuf, nBuf.length, cacheExists,
								0);
					}
					textLength = length;
				}
			}
		} catch (Exception ex) {
			parsed = false;
		}
	}

	/*
	 * Read the 256-entry dictionary
	 */
	private final synchronized void loadDictionary() throws IOException {
		// dictionary follows the 9-byte signature (file already opened)
		file.seek(fileHandle, 9);

		dictWidths = new char[256];
		dictOffsets = new char[256];

		int dicLen = 0;
		int remain;
		char width;
		int fileLen = file.length(fileHandle);

		remain = Math.min(fileLen - 9, workBuffer.length);
		file.read(fileHandle, workBuffer, 0, remain);
		// Each dictionary entry is one length byte followed by that many bytes, and dictOffsets
		// points past the length byte. The whole dictionary must fit in workBuffer.
		for (int i = 0; i < 256; i++) {
			width = (char) (workBuffer[dicLen] & 0x00FF);
			dictWidths[i] = width;
			dictOffsets[i] = (char) (dicLen + 1);
			dicLen += width + 1;
		}

		dictData = new byte[dicLen];
		System.arraycopy(workBuffer, 0, dictData, 0, dicLen);

		dictStart = 9 + dicLen;
		int dataLen = fileLen - dictStart;
		pageSize = 4096; // packed block size
		// The packed data is split into blocks of 4096 bytes, and the last block may be shorter:
		// 10000 bytes of data make 3 pages.
		pageCount = dataLen / pageSize;
		if ((dataLen % pageSize) != 0) {
			pageCount++;
		}

		dictionaryMode = true;
		compressed = true;
		parsed = true;
	}

}
