/*
 * Pages through a text file for reading and editing on a phone screen. The static PalmDocReader
 * opens the file; up to 512 bytes at a time are laid out into TextBuffer pages. Wrapping uses a
 * per-byte width table and an optional character map. Built pages go on a stack of at most
 * maxStackSize entries, so going back reuses them. The page after the current one is prebuilt
 * through pageBuilder; nextPage and prevPage spin while busy is set, and pushPage clears it. Key
 * handlers drive page turns, line steps, a timed slide show, bookmarks kept in a companion file
 * through Book, and style changes. saveText writes edits back by overwriting in place, shifting
 * the file tail, or copying through a temporary file.
 */
import com.siemens.mp.game.ExtendedImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BookReader extends Canvas {
  /**
   * Shared by every instance and thread; buildPage and readBytes lock on it so a seek and its read
   * stay paired.
   */
  public static PalmDocReader fileStore = new PalmDocReader();
  /**
   * Page being shown; nextPage and prevPage keep it equal to pageStack.elementAt(stackIndex).
   */
  public TextBuffer currentPage = new TextBuffer(0);
  /**
   * Used only to start background builds of the page that follows the current one.
   */
  public TextBuffer pageBuilder = new TextBuffer(0);
  /**
   * Replaces currentPage for a single paint and is cleared at the end of paint.
   */
  public TextBuffer overridePage = null;
  /**
   * Volatile because nextPage and prevPage spin on it in one thread while pushPage clears it from
   * another.
   */
  public volatile boolean busy = false;
  public Font font = null;
  public int stackIndex = 0;
  /**
   * Computed in layoutScreen from screen height, font height and lineSpacing.
   */
  public int linesPerPage;
  /**
   * Lines before this index wrap at textWidth; the line at this index may run on to wrapWidth.
   */
  public int lastLineIndex;
  /**
   * Wrap width for every line but the last; narrowed in layoutScreen for margins and the
   * scrollbar.
   */
  public int textWidth;
  public static byte maxStackSize = 20;      // max size of page stack (for page up)
  public int furthestOffset = 0;       // furthest page offset reached
  public boolean autoScrolling = false;
  public boolean scrollOnIdle = false;
  public long lastKeyTime;
  public Timer scrollTimer = null;
  /**
   * Divisor in startAutoScroll, so a larger value means less time per page: a 300-character page
   * at 600 stays 300*60000/600 = 30000 ms.
   */
  public int scrollDelay = 600;
  public boolean speedAdjusted = false;  // speed has been manually adjusted
  public boolean singlePage = true;
  public boolean showScrollbar = false;  // show position indicator (scrollbar)
  public boolean smartWrap;            // wrap soft newlines when file is large
  public boolean justifyText;
  public boolean keepBlankLines;
  public boolean flowWrap;
  public byte lineSpacing;           // pixels between lines
  public boolean leftHanded = false;

  /**
   * layoutScreen sets bit 7 of these entries in widthTable, which routes them to the special cases
   * in layoutPage.
   */
  public static final char whitespaceChars[] = {
      ' ', '\n', '\r', '-', '\u00ad', '\t'
  };
  public static boolean boldText, largeText, doubleGap;
  public int nextPageKey; // next page
  public int prevPageKey; // prev page
  public int prevLineKey; // prev line
  public int nextLineKey; // next line
  public int wrapWidth;                // text width of the last line (for wrapping)
  public ExtendedImage scrollbarImage;
  public static ExtendedImage waitImage = null;
  public int scrollbarHeight;
  public int topMargin;              // vertical margin between first line and top
  // text data related
  public byte readBuffer[] = new byte[512];
  /**
   * 20 more slots than readBuffer, leaving room for the line ends and hyphens layoutPage inserts.
   */
  public char charBuffer[] = new char[532]; // output character buffer
  public int pageOffset = 0;         // start of current page (offset in file)
  /**
   * Reset to 1 whenever no file is open or opening fails.
   */
  public static int fileLength = 1;
  /**
   * -1 means no file is open; buildPage and flushBookmarks do nothing with the file in that state.
   */
  public static int fileHandle = -1;
  public long lastActivity = 0;      // time of last open or bookmark save
  /**
   * 1 after a short '*' press and -1 after a held one; keyReleased adds it to the style number and
   * resets it to 0.
   */
  public byte starState = 0;
  /**
   * -1 when no bookmark is selected; saveBookmarks stores the selected one with its high bit set.
   */
  public int selectedBookmark;         // bookmark of currently displayed page
  public int textX;                  // left margin for all text lines
  public int bookmarkHeaderSize = 0;
  public boolean searchKeyHeld = false;
  // alternate encodings (set by loadCharMap())
  public boolean hasMapType5, hasMapType6, wordBreakMode;
  public static boolean newFilesWide;
  public static boolean wideChars = false;
  public static boolean newlineSeen;
  public static boolean carriageReturnSeen;
  public Stack pageStack;
  /**
   * Low bits hold a glyph width and bit 7 flags whitespace; the entry for a byte code is read as a
   * signed byte in layoutPage.
   */
  public static byte[] widthTable = new byte[256+1];
  /**
   * Maps each byte code of a narrow file to the character it shows.
   */
  public static char[] charMap = new char[256];
  /**
   * Raw 3-byte map entries (code, high byte, low byte); encodeText searches them to map a
   * character back to its byte.
   */
  public static byte[] mapBytes;
  /**
   * Lowest character the map produces; encodeText skips the reverse search for characters below
   * it.
   */
  public static int minMapCode;
  public Vector bookmarks;
  public byte spaceWidth;
  public String fileName;
  public static BookReader instance;
  public boolean menuOpened=false, prevHeld=false, nextHeld=false,
      menuKeyPending=false, noScrollKeys = false;
  public int textColor, backgroundColor;
  public byte lineSpacingWhenOn=1;
  public boolean trailingPadding; // true if files includes 0x1A padding bytes

  public int scrollY = 0; // ymax of scrolling text (during animation)
  /**
   * Set by nextPage and cleared by prevPage; paint runs the line-by-line slide animation only
   * while it is set.
   */
  public boolean pageChanged = false;
  public long lastProgressTime;

  /**
   * Rebuilds the byte-to-character map and then overlays entries from the resource
   * /res/<fileType>.map. The map starts as identity, with codes 0x00-0x1F and 0x80-0x9F blanked to
   * 0. Tab, newline and carriage return are restored. A map file has a zero format byte, a
   * one-byte entry count, then 3 bytes per entry: the old byte code and a big-endian 16-bit
   * character. Any error during loading leaves whatever entries were already applied.
   */
  public void loadCharMap(String fileType, boolean wide) {
    mapBytes = null;
    hasMapType6 = hasMapType5 = false;
    // Starts above any 16-bit character, so with no map loaded encodeText never searches mapBytes.
    minMapCode = 1<<24;
    // setup code->char (charMap[]) and char->width (widthTable[]) maps
    char code = 0;
    for (; code<256; code++)
      charMap[code] = code;
    // Blanks each control code and its copy with bit 7 set, so 0x85 maps to 0 just like 0x05.
    for (code=0; code<' '; code++) {
      charMap[0x80|code] = charMap[code] = 0; // ASCII control characters
    }
    charMap[9] = '\t';
    charMap[10] = '\n';
    charMap[13] = '\r';
    if (fileType != null) try {
      // load character map (for alternate encodings) from file
      InputStream in = getClass().getResourceAsStream(
          "/res/"+fileType+".map");
      if (in != null) {
        // Any other format byte leaves the identity map and returns.
        if (in.read() != 0) return; // only support original map format
        int mapSize = in.read(); // number of entries
        // The count is a single byte, so a map holds at most 255 entries (765 bytes).
        byte[] mapData = new byte[mapSize*3]; // 3 bytes per entry
        in.read(mapData);
        for (int i=0, n=mapSize; n>0; n--) {
          int oldCode = mapData[i++] & 0xFF;
          int uniCode = (mapData[i++] & 0xff) << 8 | mapData[i++] & 0xff;
          if (uniCode < minMapCode)  minMapCode = uniCode ;
          // Characters whose high byte is 5 or 6 turn on wordBreakMode and right-aligned drawing
          // in paint.
          if (((uniCode) >> 8) == 5)  hasMapType5 = true;
          else if (((uniCode) >> 8) == 6)  hasMapType6 = true;
          charMap[oldCode] = (char) uniCode;
          // Width comes from the font glyph of the mapped character, not the raw byte.
          widthTable[oldCode] = (byte) font.charWidth((char)(uniCode));
        }
        mapBytes = mapData; // encodeText will use this
        in.close();
      }
    } catch (Exception e) {
    }
    wordBreakMode = hasMapType5 | hasMapType6;

  }

  public BookReader() {
    instance = this;
    pageStack = new Stack();
  }

  public int seekFile(int offset) throws IOException {
    return fileStore.seek(fileHandle, offset);
  }

  /**
   * Settings bytes hold 0 bold, 1 large text (only the value 1), 2 line spacing, 3 left-handed, 4
   * scrollbar, 5 smart wrap, 6 keep blank lines, 7 scroll on idle, 8 double gap. The order is
   * kept: layoutScreen needs the new font flags and spacing. updateFlags runs after setLeftHanded
   * because flowWrap depends on leftHanded.
   */
  public void applySettings(byte[] settings) {
    trailingPadding = Book.trailingPadding;
    lineSpacing = settings[2];
    // Keeps the last nonzero spacing so the '*' style cycle can turn spacing back on with the same
    // value.
    if (lineSpacing != 0)
      lineSpacingWhenOn = lineSpacing;
    showScrollbar = settings[4] != 0;
    boldText = settings[0] != 0;
    largeText = settings[1] == 1;
    scrollOnIdle = settings[7] != 0;
    keepBlankLines = settings[6] != 0;
    doubleGap = settings[8] != 0;
    // Defaults are black text on -1, which Graphics.setColor reads as white; a parse failure keeps
    // the defaults for any colour not yet parsed.
    int[] colors = {0, -1};
    try {
      Vector colorValues = Book.readColorSet(Book.colorSet);
      for (int i=0; i<colors.length; i++)
        colors[i] = Integer.parseInt(
            (String) colorValues.elementAt(i+1), 16);
    } catch (Exception e) {
    }
    textColor = colors[0];
    backgroundColor = colors[1];
    // A black background switches to edge-to-edge layout in layoutScreen.
    noScrollKeys = backgroundColor == 0;
    smartWrap = settings[5] != 0;

    layoutScreen();

    setLeftHanded(settings[3] != 0);
    updateFlags();
  }
  public void updateFlags() {
    // fileLength is static, so openBook calls this again once the real length is known; files of
    // 2048 bytes or less never use smart wrap.
    justifyText = keepBlankLines || smartWrap && fileLength > 2048;
    flowWrap = justifyText && !leftHanded;
  }

  /**
   * Rebuilds the width table and character map for the current font, then derives margins, lines
   * per page and both wrap widths. It also redraws the dotted scrollbar image. It must run before
   * any page is laid out, since layoutPage reads all of these.
   */
  public void layoutScreen() {
    String fileType = Book.findCharset();
    font = Font.getFont(Font.FACE_PROPORTIONAL, boldText ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
				      largeText ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    for (int i=0; i<256; i++) {
      int w = font.charWidth((char) i);
      widthTable[i] = (byte) w;
    }
    widthTable[0xad] = 0; // soft hyphen
    spaceWidth = widthTable[' '];
    // Setting bit 7 makes these widthTable bytes negative, so the width > 0 test in layoutPage
    // fails and the switch handles them; width & 0x3F recovers the width.
    for (int i=whitespaceChars.length-1; i>=0; i--) {
      widthTable[whitespaceChars[i]] |= 0x80; // bit-7 set for whitespace
    }
    loadCharMap(fileType, wideChars);
    int screenHeight = getHeight();
    textWidth = wrapWidth = getWidth();
    int charHeight = font.getHeight();
    int bottomMargin = 4, rightMargin = 11;
    textX = 1;
    topMargin = Math.max(1, lineSpacing);

    // Screens taller than 100 pixels get wider margins and a line spacing of 2 when spacing is on.
    if (screenHeight > 100) {
      bottomMargin = 7;
      rightMargin = 13;
      textX = 2;
      lineSpacingWhenOn = 2;
    }
    if (noScrollKeys) {
      topMargin = textX = 0;
    }
    if (doubleGap)
      textX <<= 1;

    // For example, an 80-pixel screen with a 10-pixel font and spacing 1 gives 81/11 = 7 lines,
    // using 7*11-1 = 76 pixels, so topMargin becomes max(1, (80-76)/2) = 2.
    linesPerPage = (screenHeight+1) /
        (charHeight+lineSpacing);
    lastLineIndex = linesPerPage -1;
    int usedHeight = linesPerPage*(charHeight+lineSpacing) - lineSpacing;
    topMargin = Math.max(topMargin, (screenHeight-usedHeight)/2);
    int usedHeightWithTextLen = topMargin+usedHeight;
    // Full screen width less the right margin and left margin, used for the last line when the
    // text block reaches into the bottom margin.
    int textWidthWithNoScrollbar = textWidth-(rightMargin+textX);
    if (showScrollbar) {
      textWidth -= 3+(textX<<1); // text margin and scrollbar width
      if (noScrollKeys) textWidth -= doubleGap ? 3 : 2;
      // With the figures above and a bottom margin of 4, 2+76 = 78 is not below 76, so the last
      // line wraps at the narrower width.
      if (usedHeightWithTextLen < screenHeight - bottomMargin){
        wrapWidth = textWidth;
      } else {
        wrapWidth = textWidthWithNoScrollbar;
      }
    } else {
      if (! noScrollKeys) textWidth -= textX<<1;
      if (usedHeightWithTextLen >= screenHeight - bottomMargin){
        wrapWidth = textWidthWithNoScrollbar;
      } else
      wrapWidth = textWidth;
    }

    scrollbarHeight = screenHeight - bottomMargin;
    scrollbarImage = null;
    scrollbarImage = new ExtendedImage(
        Image.createImage(8, scrollbarHeight));
    // Book.ioBuffer is reused as pixel rows alternating 0xAA and 0x55; the doubling loop grows the
    // pattern to a power of two at or above scrollbarHeight. For a height of 76 it copies up to
    // 128 bytes, so the buffer must be at least that long.
    byte[] rowData = Book.ioBuffer;
    rowData[0] = (byte) 0xAA;
    rowData[1] = 0x55;
    for (int rowWidth = 2; rowWidth < scrollbarHeight; rowWidth <<= 1) {
      System.arraycopy(rowData, 0, rowData, rowWidth, rowWidth);
    }
    scrollbarImage.setPixels(rowData, 0, 0, 8, scrollbarHeight);
  }

  /**
   * Pages built for full-page turns and for line steps start at different offsets, so on a mode
   * change the stack is reset to hold only the current page.
   */
  public void setSinglePage(boolean singlePage) {
    if (singlePage != this.singlePage) { // switched page modes
      pageStack.removeElement(currentPage); // remove last current page
      pageStack.removeAllElements(); // removed old resized pages
      pageStack.addElement(currentPage); // add current page at start
      stackIndex = 0;
    }
    // Unlike updateFlags, this ties flowWrap to the page mode rather than to leftHanded.
    flowWrap = justifyText && singlePage;
    this.singlePage = singlePage;
  }

  /**
   * Keys -59 and -60 step by line when left-handed and by page otherwise; the unused pair is set
   * to 0.
   */
  public void setLeftHanded(boolean lh) {
    leftHanded = lh;
    if (leftHanded) {
      prevLineKey = -59; nextLineKey = -60;
      nextPageKey = prevPageKey = 0;
    } else {
      prevPageKey = -59;
      nextPageKey = -60;
      nextLineKey = prevLineKey = 0;
    }
  }


  /**
   * Appends a page above the stack top for nextPage to reuse, and releases any nextPage or
   * prevPage spinning on busy.
   */
  public void pushPage(TextBuffer t) {
    pageStack.addElement(t);
    busy = false;               // we're ready for next page
  }

  /**
   * The page stays up for currentPage.size()*60000/scrollDelay milliseconds, so both a longer page
   * and a smaller scrollDelay give more time.
   */
  public synchronized void startAutoScroll() {
    autoScrolling = true;
    // One timer serves the whole slide show; stopAutoScroll cancels it.
    if (scrollTimer == null) scrollTimer = new Timer();
    scrollY = 0;
    scrollTimer.schedule(new DelayedCall(this, true),
        currentPage.size()*60000/scrollDelay);
  }

  /**
   * A true argument turns the page and schedules the next turn; false only repaints, for the next
   * animation frame. The next turn is scheduled only if nextPage found another page.
   */
  public synchronized void tickAutoScroll(boolean nextPage) {
    if (autoScrolling) {
      if (nextPage) {
        scrollY = 0;
        if (nextPage(true)) {
          Book.instance.wakeLight();
          checkIdleTimeout();
          startAutoScroll();
        }
      } else repaint();
    }
  }

  /**
   * Returns whether a slide show was running, so keyPressed can treat the key as a speed
   * adjustment. Cancelling the timer also drops any pending animation frames.
   */
  public synchronized boolean stopAutoScroll() {
    boolean was = autoScrolling;
    autoScrolling = false;
    if (scrollTimer != null) {
      scrollTimer.cancel();
      scrollTimer = null;
    }
    return was;
  }

  public int getOffset()
  {
    return pageOffset;
  }


  public void closeBook() {
    try {
      if (fileHandle >= 0) fileStore.close(fileHandle);
    } catch (Exception e) {}
    fileHandle = -1;
  }
  /**
   * loadBookmarks sets pageOffset to the saved reading position before showPage, and updateFlags
   * runs after the file length is known. On any failure the handle and length are reset and a
   * message page replaces the text.
   */
  public void openBook(String fn) {
    fileName = fn;
    fileLength = 1;
    carriageReturnSeen = newlineSeen = false;
    selectedBookmark = -1;
    try {
      closeBook();
      fileHandle = fileStore.open(fileName);
      fileLength = fileStore.getLength(fileHandle);
      loadBookmarks();
      updateFlags(); // set justifyText and wrapping based on current fileLengths
      showPage(pageOffset);
      // pageOffset may have been changed
      int nextPageOffset = pageEndOffset(true);
      if (nextPageOffset < fileLength)
        pageBuilder.startTask(this, nextPageOffset); // prebuild next page
    } catch (Exception e) {
      fileHandle = -1; // open failed
      fileLength = 1;
      currentPage = new TextBuffer(0);
      currentPage.setText(fileName+":\nCannot open.\nTip: File must be\nwriteable?");
    }
    lastActivity = System.currentTimeMillis();
  }


  /**
   * Stores the result in pageOffset as well as returning it, and keeps it within [0,
   * fileLength-64]. For example, fileLength 1000 and a request of 999 gives 936, while a 40-byte
   * file always gives 0.
   */
  private int clampOffset(int newPageOffset) {
    pageOffset = newPageOffset;
    if (pageOffset >= fileLength-1) pageOffset = fileLength-64;
    if (pageOffset < 0) pageOffset = 0;
    return pageOffset;
  }

  /**
   * Discards the whole page stack and rebuilds from the clamped offset; a nonzero extraRead lets
   * layoutPage move the start forward to the next word. pageOffset is then taken from the page,
   * since layout may have moved it.
   */
  public void showPageAt(int newPageOffset, char extraRead) {
    clampOffset(newPageOffset);
    currentPage = null;
    pageStack.removeAllElements();
    System.gc(); // free memory before creating new page/pageStack
    currentPage = buildPage(pageOffset, extraRead);
    stackIndex = 0; // really need to clear stack & index together
    pageStack.addElement(currentPage);
    pageOffset = currentPage.offset;
  }

  public void showPage(int newPageOffset)
  {
     showPageAt(newPageOffset, '\0');
  }

  public void showFurthestPage()
  {
     showPage(furthestOffset);
  }

  /**
   * Synchronized with the key and timer handlers so a page turn can't land between drawing the
   * text and the scrollbar.
   */
  public synchronized void paint(Graphics g) {
    int windowWidth = getWidth();
    int screenHeight = getHeight();

    TextBuffer t = currentPage; // we use this in case current page changes
    if (overridePage != null)
      t = overridePage;
    int count = t.getLength();
    int yStep = font.getHeight() + lineSpacing;
    long startTime = 0;         // start time of auto-scrolling
    // During a slide show each frame clips to one line band starting at scrollY and then moves
    // scrollY down a line. With yStep 11 and topMargin 2, the first frame covers 0-13 and leaves
    // scrollY at 13; the second covers 13-24 and leaves it at 24.
    boolean slideAnimation = autoScrolling && pageChanged &&
        scrollOnIdle;
    if (slideAnimation) {
      startTime = System.currentTimeMillis();
      int clipTop = scrollY;
      int clipHeight = yStep + 1;
      if (scrollY == 0) {
        clipHeight += topMargin;
        scrollY += topMargin;
      }
      g.setClip(0, clipTop, windowWidth, clipHeight);
      scrollY += yStep;
    }
    g.setColor(backgroundColor);
    g.fillRect(0, 0, windowWidth, screenHeight);
    g.setFont(font);
    g.setColor(textColor);
    int anchor = Graphics.TOP | Graphics.LEFT;
    int lineX = textX;
    boolean justify = false;
    // Mapped text from the 0x05xx or 0x06xx blocks is anchored right at textWidth; setting
    // finished forces the line-by-line path.
    if (hasMapType5 || hasMapType6) { // right-aligned text
      anchor = Graphics.TOP | Graphics.RIGHT;
      lineX = textWidth;
      justify = t.finished = true;
    }


    if (count > 0) { // if page has text to print
      int lineY = topMargin;
      // Pages marked finished are drawn one pixel lower.
      if (t.finished)
        ++lineY; // shift text down by 1
      // Lines are drawn one at a time, including each trailing '\n'; layoutPage always ends a page
      // with '\n' so the last line is drawn too.
      if (lineSpacing > 0 || t.finished || slideAnimation) {
        // draw lines individually
        char[] chars = t.getChars();
        for (int i=0, lineStart=0; i<count; lineStart = ++i) {
          while (i<count) {
            if (chars[i] == '\n') {
              g.drawChars(chars, lineStart, i+1-lineStart, lineX, lineY, anchor);
              lineY += yStep;
              if (i == lineStart) { // empty line takes a little less space
                lineY -= 2;
              }
              // For right-aligned text, once the next line would pass 6 pixels above the bottom,
              // later lines are anchored at wrapWidth instead.
              if (justify && lineY+yStep > screenHeight-6)
                lineX = wrapWidth;
              break;
            }
            i++;
          }
        }
      } else { // no inter-line spaces, draw whole page at once
        g.drawChars(t.getChars(), 0, count, lineX, topMargin, anchor);
      }
    }
    if (slideAnimation) {
      // Grey rule under the revealed part, omitted once it is within two lines of the bottom.
      if (scrollY+yStep*2 < screenHeight) {
        g.setColor(0x7F7F7F);
        g.fillRect(0, scrollY, windowWidth, 1);
      }
    }

    if (showScrollbar) {
      int total = Math.max(1, fileLength);
      // For example, fileLength 10000, pageOffset 5000, page length 400, screen 80 and
      // scrollbarHeight 73 give barY = 36 and barHeight = 3+80*400/10000 = 6.
      int barY = scrollbarHeight*pageOffset/total, barHeight = 3+screenHeight
          *(t.length)/total;
      // No bar is drawn when it would fill the whole track.
      if (barHeight < scrollbarHeight) {
        // draw scrollbar over the dotted pattern image
        scrollbarImage.blitToScreen(windowWidth-2, 0);
        g.setColor(backgroundColor);
        int lineWidth = windowWidth-2;
        g.fillRect(lineWidth, barY-1, 2, barHeight+2);
        g.setColor(textColor);
        g.fillRect(lineWidth, barY, 2, barHeight);
      }
    } else if (t.offset+t.length < fileLength)
      scrollbarImage.blitToScreen(windowWidth-1, screenHeight-1);
    // Matches when both offsets fall in the same 16-byte block, e.g. 160 and 175 both give 10; -1
    // gives -1, so no page matches when nothing is selected.
    if (t.offset>>4 == selectedBookmark>>4) { // marker highlight same region
      g.setColor(backgroundColor);
      g.fillRect(windowWidth-4, 0, 4, 9);
      g.setColor(textColor);
      g.drawRect(windowWidth-3, 0, 2, 6);
    }
    if (currentPage.offset > furthestOffset)
      furthestOffset = currentPage.offset;
    if (slideAnimation && scrollY < screenHeight) {
      // schedule next update after a small delay, keeps UI responsive
      // The frames run on the slide show's timer, which stopAutoScroll cancels.
      // Repaints are paced about 100 ms apart, less the time already spent painting.
      long delay = Math.max(0, 100 - (System.currentTimeMillis()-startTime));
      scrollTimer.schedule(new DelayedCall(this, false), delay);
    }
    overridePage = null;
  }


  /**
   * The file is a list of 32-bit words: reading position, furthest position, then bookmarks. If it
   * holds at least 4 words and the first is -5, the second gives a header size in bytes, and that
   * many bytes are skipped. With a 16-byte header, the words are read from index 4. Every offset
   * is clamped to the file, and a set high bit marks the selected bookmark.
   */
  private void loadBookmarks() {
    pageOffset = 0;
    furthestOffset = 0;
    bookmarks = new Vector();
    String bookmarkFile = Book.bookmarkFile(fileName);
    boolean fileExists = Book.fileExists(bookmarkFile);
    byte[] buf = new byte[0];
    if (fileExists) {
      buf = Book.readFile(bookmarkFile);
    }
    int headerLength = 0;
    int markerCount = buf.length/4;
    // At least two entries, so a missing or empty file yields position 0 and furthest 0.
    int[] list = new int[Math.max(2, markerCount)]; // list of read offsets
    if (markerCount >= 4 &&
        PalmDocReader.readWordAt(buf, 0) == -5) {
      // file starts with magic '-5' word
      // followed by header size, ignore everything up to first bookmark
      bookmarkHeaderSize = PalmDocReader.readWordAt(buf, 1);
      headerLength = bookmarkHeaderSize/4;
      markerCount -= headerLength; // don't process first part as offsets
    } else
      bookmarkHeaderSize = 0;
    for (int i=0; i<markerCount; i++) {
      int offset = PalmDocReader.readWordAt(buf, headerLength+i);
      if ((offset&~Integer.MAX_VALUE) != 0) {
        offset &= Integer.MAX_VALUE;
        selectedBookmark = offset;
      }
      if (offset < 0) break;
      offset = clampOffset(offset);
      list[i] = offset;
      // Only words after the first two are bookmarks.
      if (i > 1)
        bookmarks.addElement(new Integer(offset));
    }
    pageOffset = list[0];
    furthestOffset = list[1];
    if (pageOffset > furthestOffset)
      furthestOffset = pageOffset;
  }


  /**
   * Returns -1 for an index past the end.
   */
  public int getBookmark(int index) {
    if (index < bookmarks.size())
      return ((Integer) bookmarks.elementAt(index)).intValue();
    else
      return -1;
  }

  /**
   * Places the bookmark at the first non-whitespace byte within 128 bytes of the page start, or at
   * the page start if there is none. A new offset is inserted after every entry at or below it,
   * keeping the list sorted, and the full list is saved. An existing offset only saves the reading
   * position. Returns the list index.
   */
  public int addBookmark(boolean select) {
    byte[] readData = readBytes(pageOffset, 128);
    int offset = pageOffset +
        findNonWhitespace(readData, '\0', (char) readData.length);
    if (select)
      selectedBookmark = offset;
    Integer offVal = new Integer(offset);
    int index = bookmarks.indexOf(offVal);
    if (index < 0) {
      int count = bookmarks.size();
      for (index=0; index<count &&
          offset >= ((Integer) bookmarks.elementAt(index)).intValue(); index++) {
      }
      bookmarks.insertElementAt(offVal, index);
      saveBookmarks(true, false);
      return index;
    } else {
      flushBookmarks();
      return index;
    }
  }

  /**
   * Adjusts bookmarks after an edit at offset that changed the file by delta bytes. Entries past
   * offset move by delta, and any that would fall below 0 are removed. The selected bookmark
   * follows its entry. Only the first two entries are checked for duplicates.
   */
  private void shiftBookmarks(int offset, int delta) {
    boolean changedSize = false;
    for (int i=bookmarks.size()-1; i >= 0; i--) {
      int offVal = ((Integer) bookmarks.elementAt(i)).intValue();
      if (offVal > offset) {
        int newVal = offVal + delta;
        if (newVal < 0) {
          newVal = 0;
          bookmarks.removeElementAt(i);
          changedSize = true;
        } else {
          bookmarks.setElementAt(new Integer(newVal), i);
        }
        if (offVal == selectedBookmark) // old selected bookmark
          selectedBookmark = newVal;
      }
    }
    if (bookmarks.size() > 1 && bookmarks.elementAt(1).equals(bookmarks.elementAt(0))) // duplicate
    {
      changedSize = true;
      bookmarks.removeElementAt(1);
    }
    if (furthestOffset > offset) {
      furthestOffset += delta;
      if (furthestOffset < 0) furthestOffset = 0;
    }
    saveBookmarks(true, changedSize);
  }

  /**
   * A negative offset clears every bookmark; otherwise the last matching entry is removed. The
   * file is saved only if the list size changed.
   */
  public void removeBookmark(int offset, boolean save) {
    Integer offVal = new Integer(offset);
    if (offset == selectedBookmark) selectedBookmark = -1;
    int count = bookmarks.size();
    if (offset>=0) {
      int index = bookmarks.lastIndexOf(offVal);
      if (index >= 0)
        bookmarks.removeElementAt(index);
      if (offset == furthestOffset) furthestOffset = pageOffset;
    } else {
      bookmarks.removeAllElements();
      furthestOffset = pageOffset;
      selectedBookmark = -1;
    }
    if (save && bookmarks.size() != count) {
      saveBookmarks(true, true);
    }
  }


  /**
   * With pageOffsetsToo false only the two position words are written, so the stored bookmarks are
   * left alone. newSize is passed to Book.writeFile when the list length changed. If there is a
   * header, the existing file's first bookmarkHeaderSize bytes are written back first, so the
   * words land after the header.
   */
  public synchronized void saveBookmarks(boolean pageOffsetsToo, boolean newSize) {
    if (bookmarks == null) { // no bookmarks loaded
      return;
    }
    lastActivity = System.currentTimeMillis();
    int count = bookmarks.size();
    byte[] buf = new byte[(2 + count)*4];
    PalmDocReader.writeWord(pageOffset, buf, 0);
    PalmDocReader.writeWord(furthestOffset, buf, 1);
    if (pageOffsetsToo) {
      for (int i=0; i<count; i++) {
        int offset = ((Integer) bookmarks.elementAt(i)).intValue();
        if (offset == selectedBookmark)
          offset |= Integer.MIN_VALUE;
        PalmDocReader.writeWord(offset, buf, i+2);
      }
      count += 2;
    } else {
      count = 2;
    }
    // magic -5 : offset to first bookmark : DATA
    String fileStoreName = Book.bookmarkFile(fileName);
    if (bookmarkHeaderSize > 0 && newSize) {
      Book.writeFile(fileStoreName, Book.readFile(fileStoreName), bookmarkHeaderSize , true, 0);
      newSize = false;
    }
    Book.writeFile(fileStoreName, buf, count*4, newSize, bookmarkHeaderSize);
  }


  /**
   * Saves only the reading and furthest positions, and only while a file is open.
   */
  public void flushBookmarks() {
    if (fileHandle>=0) {
      saveBookmarks(false, false);
    }
  }

  public static byte[] encodeText(String string) {
    // A '\r' is written before each '\n' unless the file has shown bare newlines without carriage
    // returns. For example, "a\nb" becomes "a\r\nb" when addReturns is 1.
    int maxBytesPerChar = 2, j = 0, addReturns = newlineSeen && !carriageReturnSeen?0:1;
    int length = string.length();
    byte[] buffer;
    if (wideChars) {
      // two bytes per character, low byte first
      buffer = new byte[length*4];
      for (int i=0; i<length; i++) {
        char nextChar = string.charAt(i);
        if (addReturns != 0 && nextChar == '\n') {
          buffer[j++] = '\r';
          buffer[j++] = '\0';
        }
        buffer[j++] = (byte) (nextChar & 0xFF);
        buffer[j++] = (byte) ((nextChar >> 8) & 0xFF);
      }
    } else { // one byte per character, mapped back through the character map
      buffer = new byte[length*maxBytesPerChar];
      for (int i=0; i<length; i++) {
        char nextChar = string.charAt(i);
        if (addReturns != 0 && nextChar == '\n') {
          buffer[j++] = '\r';
        }
        byte lowByte = (byte) (nextChar & 0xFF);
        // Characters below 0x7B or below minMapCode keep their low byte; others are looked up in
        // mapBytes by high and low byte, falling back to the low byte when absent.
        if (nextChar>=minMapCode && nextChar > 0x7a) {
          byte highByte = (byte) (nextChar >>8);
          for (int k=0, mapLength=mapBytes.length; k<mapLength; k+=3)
            if (mapBytes[k+2] == lowByte && mapBytes[k+1] == highByte) {
              lowByte = mapBytes[k];
              break;
            }
        }
        buffer[j++] = lowByte;
      }
    }
    byte[] result = new byte[j];
    System.arraycopy(buffer, 0, result, 0, j);
    buffer = null;
    return result;
  }
  /**
   * Forces two-byte encoding for one call and restores the static flag afterwards.
   */
  public static byte[] encodeWide(String string) {
    boolean old = wideChars;
    wideChars = true;
    byte[] data = encodeText(string);
    wideChars = old;
    return data;
  }
  /**
   * Carriage returns are dropped, so the result can be shorter than the bytes read. Narrow bytes
   * go through charMap, so control codes become 0. In wide mode an odd final byte is ignored: 5
   * bytes give 2 characters.
   */
  public static char[] decodeText(byte[] buffer) {
    int length = buffer.length, j = 0;
    char[] newBuffer = new char[length];
    if (wideChars) {
      // two bytes per character, low byte first
      for (int i=1; i<length; i+=2) { // characters
        char ch = (char)((buffer[i-1] & 0xff) | (buffer[i] & 0xff)<<8);
        if (ch != '\r')
          newBuffer[j++] = ch;
      }
    } else // one byte per character, mapped through the character map
    {
      for (int i=0; i<length; i++) {
        char ch = (char)(buffer[i] & 0xff);
        if (ch != '\r')
          newBuffer[j++] = charMap[ch];
      }
    }

    char[] finalBuffer = new char[j];
    System.arraycopy(newBuffer, 0, finalBuffer, 0, j);
    return finalBuffer;
  }
  /**
   * Forces two-byte decoding for one call and restores the static flag afterwards.
   */
  public static String decodeWide(byte[] buffer) {
    boolean oldWide = wideChars;
    wideChars = true;
    char[] decodedText = decodeText(buffer);
    wideChars = oldWide;
    return new String(decodedText);
  }

  /**
   * Returns start rather than max when no space, newline, carriage return or tab is found, so
   * callers detect "none" by comparing with start.
   */
  public char findWhitespace(byte[] chars, char start, char max) {
    for (char i = start; i < max; i++) {
      if (chars[i] == ' ' || chars[i] == '\n' ||
          chars[i] == '\r' || chars[i] == '\t') return i;
    }
    return start;
  }

  /**
   * Also returns start when every byte is whitespace.
   */
  public char findNonWhitespace(byte[] chars, char start, char max) {
    for (char i = start; i < max; i++) {
      if (chars[i] == ' ' || chars[i] == '\n' ||
          chars[i] == '\r' || chars[i] == '\t') continue;
      return i;
    }
    return start;
  }

  // find whitespace, then find next word
  public char findWordStart(byte[] chars, char start, char max) {
    char i = findWhitespace(chars, start, max);
    if (i > start) {
      i = findNonWhitespace(chars, i, max);
      if (!wordBreakMode) {
        // now advance to letter or digit
        for (; i < max; i++) {
          char ch = charMap[chars[i]&0xff];
          if ((Character.isLowerCase(ch) ||
              Character.isUpperCase(ch) ||
              Character.isDigit(ch)))
            break;
        }
      }
    }
    return (i < max) ? i : start;
  }


  /**
   * Reads at most up to the end of the file and returns only the bytes read. If an exception
   * occurs, the full requested length is returned as zero-filled or partly filled bytes.
   */
  public byte[] readBytes(int offset, int count) {
    byte result[] = new byte[count];
    try {
      // The seek and the read hold the file, so the background page build can't move it between.
      synchronized (fileStore) {
        seekFile(offset);
        count = Math.min(count, fileLength-offset);
        count = fileStore.readBytes(fileHandle, result, 0, count);
      }
    } catch (Exception e) {
      return result;
    }
    byte[] newResult = new byte[count];
    System.arraycopy(result, 0, newResult, 0, count);
    return newResult;
  }


  public String readPageText(int offset, int bytes) {
    return new String(decodeText(readBytes(offset, bytes)));
  }

  /**
   * Reads up to 512 bytes from offset and lays them out. With no open file, no data, or an error,
   * it returns an empty page at offset.
   */
  public TextBuffer buildPage(int offset, char lookBehind) {
    if (fileHandle >= 0) {
      // Holds the file, and readBuffer and charBuffer, against a build or read on another thread.
      synchronized (fileStore) {
        try {
          int pageSize = 512;

          seekFile(offset);

          int read = pageSize;
            if (offset + pageSize > fileLength)
              read = fileLength - offset;
          if (read > 0)
            read = fileStore.readBytes(fileHandle, readBuffer, 0, read);
          if (read > 0)
            return layoutPage(
                readBuffer, offset, lookBehind, (char) read);
        } catch (Exception e) {
        }
      }
    }
    TextBuffer errorPage = new TextBuffer(offset);
    errorPage.setText("");
    return errorPage;
  }

  /**
   * Walks input bytes (i) and output characters (j), with charWidth as the current line width and
   * lastWordWidth as the width since the last break. prevSpaceOut and prevSpaceIn hold the last
   * break point. Lines over textWidth are broken there. t.end records where the second line
   * starts, for line steps. The last line may reach wrapWidth before the page is cut. t.length
   * counts the bytes consumed, including trailing whitespace.
   */
  public TextBuffer layoutPage(byte[] buffer, int offset, char lookBehind, char pageSize)
  {
    TextBuffer t = new TextBuffer(offset);
    char j = 0, lines = 0;
    int prevSpaceOut = -1, prevSpaceIn = -1; // last break point (output, input)
    char charWidth = 0, lastWordWidth = 0, oldLen = 0;
    char markerIn = 0, markerOut = 0, sentenceBreak = 0; // sentence end markers
    char breakChar = 0, lastChar = 0;
    if (pageSize > 0) {
      int lastIndex = pageSize - 1;
      char i;
      // The caller read lookBehind bytes early; starting at the first word start inside them keeps
      // the page from opening mid-word. oldLen is subtracted from the final length so it counts
      // from the new start.
      if (lookBehind != 0 && offset != 0) {
        i = findWordStart(buffer, '\0', lookBehind);
        t.offset += i;
        t.end = t.offset+1;
        oldLen = i;
      } else {
        i = 0;
      }
      for (; i < pageSize && lines < linesPerPage; i++) { // i = byte offset, j = char offset
        char code = (char) (buffer[i]&0xff);
        byte width = widthTable[code];
        char ch = charMap[code];

        measure: {
          // Ordinary glyphs have a positive width; flagged whitespace, hyphens and zero-width
          // codes go to the switch.
          if (width > 0) {
            charWidth += width;
            lastWordWidth += width;
          } else {
            width &= 0x3F;
            switch (ch) {
            case '\t':
              ch = ' ';
              width = spaceWidth;
            case ' ': {
              // In justified mode, spaces at a line start and repeated spaces with keepBlankLines
              // are dropped; a space just before a line end is always dropped.
              if (justifyText && (charWidth == 0 ||
                  // skip duplicate blanks if keepBlankLines
                  (keepBlankLines && lastChar == ch)))
                continue;
              char ch2 = 0;
              if (i < lastIndex)
                ch2 = (char)buffer[i+1];
              if (ch2 ==  '\r' || ch2 == '\n')
                continue;
              break;
            }
            case '\n': {
              breakChar = ch;
              prevSpaceOut = j;
              prevSpaceIn = i;
              boolean join = false; // newline joins the next line
              newlineSeen = true;
              // In justified mode a newline may be a soft wrap. It joins when the next mapped
              // character is lowercase, is in the 0x05xx or 0x06xx block in wordBreakMode, or,
              // with keepBlankLines, is anything but another line end. Otherwise it ends a line.
              if (justifyText && i + 1 < pageSize) {
                char nextChar = (char)(buffer[i + 1]&0xff);
                if (wordBreakMode) {
                  if (hasMapType6) {
                    nextChar = charMap[nextChar];
                    join = nextChar >> 8 == 6;
                  } else if (hasMapType5) {
                    nextChar = charMap[nextChar];
                    join = nextChar >> 8 == 5;
                  }
                  join = join || Character.isLowerCase(nextChar);
                } else {
                  char mappedChar = charMap[nextChar];
                  if (keepBlankLines)
                    join = mappedChar != '\r' && mappedChar != '\n';
                  else
                    join = Character.isLowerCase(mappedChar);
                }
              }
              if (join) {
                ch = ' ';
                width = spaceWidth;
                // A joined newline right after a kept blank line becomes two spaces, indenting the
                // new paragraph.
                if (keepBlankLines && lastChar == '\n') {
                  charBuffer[j++] = ' ';
                  width <<= 1;
                }
                charWidth += width;
              } else {
                // A line end on a line of zero width marks a blank line.
                if (charWidth == 0) t.finished = true; // blank line (paragraph spacing)
                charWidth = 0;
                prevSpaceOut = -1;
                lines++;
                if (lines==1) t.end = offset+prevSpaceIn+1;
              }
              lastWordWidth = 0;
              break measure;
            }
            case '\r':
              carriageReturnSeen = true;
              continue; // carriage returns are just ignored
            case '-':
            case '\u00ad':
              break;
            default:
              break measure;
            }
            // Records a break point just before the character's output slot; a soft hyphen is a
            // break point but is not written.
            breakChar = ch;
            prevSpaceOut = j;
            prevSpaceIn = i;
            charWidth += width;
            lastWordWidth = 0;
            if (ch == '\u00ad') // soft hyphen is not shown
              continue;
          }
        }
        lastChar = ch;
        charBuffer[j++] = ch;
        // Example: textWidth 30, letters 5 wide, space 3. "abcd ef" reaches 33 at 'f', so the
        // space at output 4 becomes '\n'. The line restarts at 10 for "ef", and the next line
        // begins at input 5.
        if (lines < lastLineIndex) {
          if (charWidth > textWidth) {
            char resume = i; // input position where the next line starts
            // Breaks at the recorded point only if the line holds more than the current word;
            // otherwise the word is split.
            if (prevSpaceOut > 0 && lastWordWidth + width < charWidth) {
              resume = (char) (prevSpaceIn + 1);
              if (charBuffer[prevSpaceOut] == '-') {
                // possible long dashes spanning line breaks, don't split
                boolean dirty = false;
                // When the overflowing character is the hyphen itself, the break moves before it.
                // In justified mode a run of three or more dashes is cut: the dash becomes the
                // line end and input skips the rest of the run and any line ends after it.
                if (i == prevSpaceIn) {
                  prevSpaceOut--;
                  resume--;
                  lastWordWidth = (char) width;
                  char runEnd = findDashRunEnd(buffer, i, pageSize);
                  if (runEnd > i) { // dash run found
                    i = runEnd;
                    resume = (char) (runEnd + 1);
                    lastWordWidth = 0;
                    dirty = true;
                  }
                }
                if (!dirty) { // keep the hyphen at the end of the line
                  // Shifts the text after the hyphen right by one to insert the line end, keeping
                  // the hyphen on the current line.
                  System.arraycopy(charBuffer,
                      prevSpaceOut+1, charBuffer, prevSpaceOut+2,
                      j - prevSpaceOut);
                  j++;
                }
                charBuffer[prevSpaceOut+1] = '\n';
                charWidth = lastWordWidth;
              } else {
                // The soft hyphen was never written, so two slots are opened to show it followed
                // by the line end.
                if (breakChar == '\u00ad') { // show the soft hyphen at the break
                  System.arraycopy(charBuffer,
                      prevSpaceOut, charBuffer, prevSpaceOut+2,
                      j - (prevSpaceOut));
                  charBuffer[prevSpaceOut++] = '\u00ad';
                  j += 2;
                }
                charBuffer[prevSpaceOut] = '\n';
                charWidth = lastWordWidth;
              }
            } else { // word break at any letter
              // Moves the overflowing character to the start of a new line after an inserted '\n'.
              char tmp = charBuffer[j - 1];
              charBuffer[j] = tmp;
              charBuffer[j - 1] = '\n';
              lastWordWidth = (char) width;
              charWidth = lastWordWidth;
              j++;
            }
            prevSpaceOut = -1;
            lines++;
            if (lines == 1) t.end = offset+resume;
          }
        } else { // last line, allows overflow to screen edge
          // Overflowing the last line ends the page. Output is cut after the last break point, or
          // the overflowing character is dropped when there is none. i is set to the first byte of
          // the next page, and the loop is left before i is incremented.
          if (charWidth > wrapWidth) {
            if (flowWrap && sentenceBreak > markerIn)
              prevSpaceOut = sentenceBreak + 1;
            int resume = i;
            if (prevSpaceOut > 0) {
              resume = prevSpaceIn + 1;
              j = (char)(prevSpaceOut+1);
              if (charBuffer[prevSpaceOut] == '-') {
                // possible long dashes spanning line breaks, don't split
                if (i == prevSpaceIn) {
                  prevSpaceOut--;
                  resume--;
                  char runEnd = findDashRunEnd(buffer, i, pageSize);
                  if (runEnd > resume)
                    resume = runEnd + 1;
                }
              } else if (breakChar == '\u00ad')
                charBuffer[prevSpaceOut] = '\u00ad';
            } else {
              j--;
            }
            i = (char) resume;
            break;
          } else if (flowWrap) {
            int lineMin = textWidth >> 2;
            if (charWidth > lineMin) {
              if (ch == '.' || ch == '!' || ch == '?'
                  || charWidth > textWidth - lineMin
                  && (ch == ',' || ch == ';'))
              {
                markerIn = j;
                markerOut = i;
              } else if (j == markerIn+1
                  && (ch == '\'' || ch == '"')) {
                markerIn = j;
                markerOut = i;
              } else if (j == markerIn+1
                  && (ch == ' ' || ch == '\n')) {
                sentenceBreak = j;
                i = markerOut;
                j = sentenceBreak;
                lines = (char)linesPerPage; // stop processing
              }
            }
          }
        }
      }
      // A final '\n' is needed because paint draws only up to each line end.
      if (j > 0) {
        charBuffer[j++] = '\n';
        t.setChars(charBuffer, j);
      } else {
        t.setText("");
      }
      // Skipping whitespace here makes the next page start at visible text.
      pageSize = (char) (findNonWhitespace(buffer, i, pageSize)-oldLen);
    }
    t.length=pageSize;
    return t;
  }
  // returns the end of a run of three or more dashes including following line ends
  public char findDashRunEnd(byte[] buffer, char start, char end) {
    if (!justifyText) return start;
    // count number of consecutive dashes
    int length = 1;
    for (; start+length < end
        && buffer[start+length] == '-'; length++)
      ;
    if (length >= 3) {
      char i;
      for (i=(char)(start+length); i+1 < end
              && (buffer[i+1] == '\r' || buffer[i+1] == '\n'); i++)
        ;

      return i;
    }
    return start;
  }

  /**
   * Page numbers count 128-byte blocks: offset 300 is page 3, capped at the last block.
   */
  public static int pageNumberFor(int offset) {
    return Math.min(offset/128+1, fileLength/128+1) ;
  }
  public String pageInfo() {
    int total = fileLength/128+1 ;
    int current = pageNumberFor(pageOffset);
    // The page reaching the file end always reports the total, e.g. 8/8 for a 1000-byte file.
    if (currentPage.length + pageOffset >= fileLength)
      current=total;
    return current+"/"+total;
  }


  /**
   * A full page turn continues after every consumed byte; a line step starts at t.end, the second
   * line of the current page.
   */
  private int pageEndOffset(boolean singlePageTurn) {
    return singlePageTurn ? currentPage.offset + currentPage.length : currentPage.end;
  }

  // get next page OR return false if there aren't any more pages
  public synchronized boolean nextPage(boolean singlePageTurn) {
    if (currentPage.length + pageOffset >= fileLength) {
      return false;
    }
    lastKeyTime = System.currentTimeMillis();
    boolean wait = true;
    // Shows the wait image once, then yields until the background build finishes.
    while (busy) { // waiting for page from pageBuilder
      if (wait) {
        showWaitImage();
        wait = false;
      }
      Thread.yield();
    }
    setSinglePage(singlePageTurn);
    // Keeps at most maxStackSize pages by dropping the oldest once the index reaches
    // maxStackSize-1.
    if (stackIndex >= maxStackSize-1) { // maximum size
      // remove page from bottom of stack to save RAM
      pageStack.removeElementAt(0);
      stackIndex--; // move up
    }
    stackIndex++;
    if (stackIndex < pageStack.size()) {
      currentPage = (TextBuffer) pageStack.elementAt(stackIndex);
      pageOffset = currentPage.offset;
    } else {
      currentPage = buildPage(pageEndOffset(singlePageTurn), '\0');
      pageOffset = currentPage.offset;
      pageStack.addElement(currentPage);
    }
    // The following page is prebuilt only when the new page is the stack top and no wait occurred.
    if (wait && stackIndex == pageStack.size()-1) {
      pageBuilder.startTask(this, pageEndOffset(singlePageTurn)); // build page in background thread
    }
    pageChanged = true;
    repaint();
    return true;
  }

  /**
   * Reuses stacked pages while there are any. Otherwise it rebuilds from 128 bytes earlier (196
   * with trailing padding) for a page turn, or a seventh of that (18 or 28) for a line step. It
   * passes the same distance as look-behind so the page starts at a word. From offset 1000, a line
   * step reads from 982.
   */
  public synchronized boolean prevPage(boolean singlePageTurn) {
    if (pageOffset <= 0) {
      return false;
    }
    while (busy) { // waiting for page from pageBuilder
      Thread.yield();
    }
    pageChanged = false;
    setSinglePage(singlePageTurn);
    if (stackIndex > 0) {
      currentPage = (TextBuffer) pageStack.elementAt(--stackIndex);
      pageOffset = currentPage.offset;
    } else
    {
      int n = pageOffset;
      int length =  Book.trailingPadding?196:128;
      char lookBehind;
      if (singlePageTurn) {
        lookBehind = (char)length;
      } else {
        lookBehind = (char)(length/7);
      }
      n -= lookBehind;
      showPageAt(n, lookBehind);
    }
    repaint();
    return true;
  }

  public static String twoDigits(int n) {
    return n<10 ? "0"+n : ""+n;
  }

  public synchronized void keyPressed(int keyCode) {
    Book midlet = Book.instance;
    long now = System.currentTimeMillis();
    boolean nextKey, prevKey;
    nextKey = keyCode == nextPageKey || keyCode == -62
    || keyCode == -14 || keyCode == '6' || keyCode == -26;
    prevKey = keyCode == prevPageKey || keyCode == -61
    || keyCode == -13 || keyCode == '4';
    // Any key stops a running slide show first; the keys below then adjust its speed and restart
    // it.
    boolean wasScrolling = stopAutoScroll();

    if (wasScrolling) {
      if ( keyCode == -63 || keyCode == -6 ) {
        nextKey = true; // OK key doubles as next (down) key
      }
      long scrollTime = now - lastKeyTime;
      if (prevKey) {
        prevPage(true);
        speedAdjusted = true; // scroll speed adjusted (keys up/down)
        // Going back slows the show: 600 becomes 522, never below 300.
        scrollDelay = Math.max(scrollDelay*87/100, 300);
        lastKeyTime = now;
      }
      if (nextKey) {
        // Characters per minute implied by the time since the last turn. A 300-character page
        // after 10000 ms gives 1800, below 3000, so scrollDelay blends to (5400+600)/4 = 1500 and
        // the next page stays 12000 ms.
        int timePerPage = currentPage.size()*60000
            /((int)scrollTime);
        if (!speedAdjusted && timePerPage < 3000)
          scrollDelay = (timePerPage*3+scrollDelay)/4;
        if (speedAdjusted || timePerPage < 3000)
        {
          lastKeyTime = now;
          nextPage(true);
        }
        speedAdjusted = false;
      }
      if (prevKey || nextKey) {
        startAutoScroll();
      } else if (scrollOnIdle && scrollY < getHeight()) {
        prevPage(true);
        repaint();
      }
    } else if (nextKey) {
      // Key -14 is ignored within 500 ms of the last page turn.
      if ((keyCode == -14) && (System.currentTimeMillis()-lastKeyTime < 500)) {
        return;
      }
      nextPage(true);
    } else if (prevKey) {
      prevPage(true);
    } else if (keyCode == nextLineKey || keyCode == '8') {
      nextPage(false);
    } else if (keyCode == prevLineKey || keyCode == '2') {
      prevPage(false);
    } else if (keyCode == -1) {
      menuKeyPending = true;
      midlet.openGotoMenu();
    } else if (keyCode == '5') {
      // show file name, page and time above the current page
      Calendar cal = Calendar.getInstance();
      int h = cal.get(Calendar.HOUR_OF_DAY);
      int m = cal.get(Calendar.MINUTE);
      // The header is laid out with keepBlankLines off and put in front of the rebuilt current
      // page, shown once through overridePage.
      boolean oldKeepLines = keepBlankLines;
      keepBlankLines = false;
      String timeString = twoDigits(h)
          +":"+twoDigits(m);
      byte[] encodedText = encodeText(fileName+"\nPage "+pageInfo()
          +"\n--- Time: "+timeString+" ---");
      TextBuffer p = layoutPage(encodedText, 0, '\0', (char) encodedText.length);
      keepBlankLines = oldKeepLines;
      overridePage = buildPage(pageOffset, '\0');
      String newText = p.getText() + overridePage.getText();
      overridePage.setText(newText);
      encodedText = null;
      p = null;
      repaint();
    } else if (keyCode == -12) {
      flushBookmarks();
      midlet.savePrefs(true);
      midlet.setReaderVisible(false);
    } else if (keyCode == '0') {
      showWaitImage();
      midlet.cycleColorSet();
      showPageAt(pageOffset, '\0');
      repaint();
    } else if (keyCode == -63 || keyCode == -6) {
      speedAdjusted = false;
      nextPage(true);
      startAutoScroll();
    } else if (keyCode == '7'){
      nextHeld = false;
    } else if (keyCode == '*') {
      starState = 1;
    } else if (keyCode == -11){
      menuOpened = false;
      flushBookmarks();
    } else if (keyCode == '9') {
      // alternate next page key
      showPageAt(pageOffset+1, (char) 20);
      repaint();
    } else if (keyCode == '#') {
      // alternate next page key
      showPageAt(pageOffset+1, '\0');
      repaint();
    } else if (keyCode == '1') {
      prevHeld = false;
    }
    midlet.wakeLight();
  }


  /**
   * Held keys: -11 opens the call/SMS screen once, '1' jumps to the file start, '7' starts the
   * slide show once, '*' applies the reverse style step at once, and '3' marks the search key as
   * held. Other keys repeat their press action.
   */
  public void keyRepeated(int keyCode) {
    Book midlet = Book.instance;
    switch (keyCode) {
    case -11:
      if (!menuOpened) {
        menuOpened = true;
        midlet.showCallOrSms();
      }
      break;
    case -63:
    case -14:
    case -13:
    case -6:
    case '0':
      break;
    case '1':
      prevHeld = true;
      if (pageOffset != 0) {
        showPage(0);
        repaint();
      }
      break;
    case '5':
      break;
    case '7':
      if (!nextHeld) {
        nextHeld = true;
        keyPressed(-63);
      }
      break;
    case '*':
      if (starState == 1) {
        starState = -1;
        // Applies the style with starState -1 now; the real release later adds 0 and reapplies the
        // same style.
        keyReleased(keyCode);
      }
      break;
    case '3':
      searchKeyHeld = true;
      break;
    default:
      // most keys are still handled while held-down
      keyPressed(keyCode);
    }
  }

  private void checkIdleTimeout() {
    if (System.currentTimeMillis()-lastActivity > 30000) {
      // save position if the last save is more than 30 seconds ago
      flushBookmarks();
    }
  }

  /**
   * Short presses act here, while held presses were handled in keyRepeated and set the flags
   * checked below.
   */
  public void keyReleased(int keyCode)
  {
    checkIdleTimeout();
    Book midlet = Book.instance;
    switch (keyCode) {
    case -11:
      if (!menuOpened)
        midlet.showCallOrSms();
      break;
    case -1:
      if (!menuKeyPending) {
        midlet.openGotoMenu();
      }
      menuKeyPending = false;
      break;
    case '1':
      if (!prevHeld)
        midlet.searchNext(-1);
      break;
    case '7':
      if (!nextHeld) {
        // Moves the selection to a new bookmark at the current page and redisplays from that
        // bookmark.
        if (selectedBookmark>=0) {
          removeBookmark(selectedBookmark, false);
        }
        addBookmark(true); // saves bookmarks,too
        showPage(selectedBookmark);
        repaint();
      }
      break;
    case '*':
      showWaitImage();
      // Style number: large 4, spacing 2, bold 1, plus starState, masked to 4 bits. Bold only (1)
      // plus 1 gives 2, spacing on and plain. From 0 with -1 the mask gives 15, turning all three
      // on.
      int state = (largeText?4:0)
          +(lineSpacing!=0?2:0)+(boldText?1:0)
          +starState & 0xF;
      midlet.settings[1] = (byte) (state >> 2 & 1);
      midlet.settings[0] = (byte) (state & 1);
      midlet.settings[2] = (byte) ((state&2)!=0 ? lineSpacingWhenOn : 0);
      applySettings(midlet.settings);
      showPage(pageOffset); // gets current page again, with new style
      repaint();
      starState = 0;
      midlet.savePrefs(false);
      break;
    case '3':
      if (searchKeyHeld) {
        searchKeyHeld = false;
          midlet.showSearchBox();
      } else {
        midlet.searchNext(1);
      }
      break;
    case '5':
      repaint();
      break;
    default:
    }
  }

  /**
   * Returns the current page's text for editing, with length set to the byte count it replaces.
   * When more file follows, trailing whitespace is trimmed, and each dropped character lowers the
   * byte count by its encoded size. A dropped '\n' lowers it once more when carriage returns are
   * in use. "ab \r\n" (5 bytes) trims to "ab" with length 2.
   */
  public TextBuffer buildEditPage(boolean markerAdjust) {
    int readAmount = currentPage.length;
    if (markerAdjust && menuOpened) readAmount = 200;
    char[] text = decodeText(readBytes(pageOffset, readAmount));
    int length = text.length;
    if (markerAdjust  && length > 160) length = 160;
    int twoOrOne = wideChars ? 2 : 1;
    if (pageOffset + readAmount < fileLength) {
      for (;(--length)>0; readAmount-=twoOrOne) {
        char ch = text[length];
        if (ch  != ' ' && ch != '\n' &&
            ch != '\r' && ch != '\t') {
          break;
        }
        if (carriageReturnSeen && ch == '\n') {
          readAmount-=twoOrOne;
        }
      }
      length++;
    }
    TextBuffer p = new TextBuffer(pageOffset);
    p.setChars(text, length);
    p.length = readAmount;
    return p;
  }

  /**
   * sizeDiff is new bytes minus old. Equal size, or growth at the file end, overwrites in place.
   * Otherwise, padded files with room for a full copy plus 2048 bytes are rewritten through .tmp
   * and renamed, keeping .bak until that succeeds. Any other case with 2048 bytes free shifts the
   * tail in place. Returns null on success or a message.
   */
  public synchronized String saveText(TextBuffer text, byte[] buffer) {
    int offset = pageOffset;
    int success = 1;
    boolean rewritePage = !trailingPadding;
    try {
      int sizeDiff = buffer.length - text.length;
      if (sizeDiff == 0 || sizeDiff > 0 &&
          offset + text.length >= fileLength) {
        // simple replacement
        seekFile(offset);
        success = fileStore.write(fileHandle, buffer, 0, buffer.length) == buffer.length ?
        1 : 0;
      } else {
        // complex replacement (with file shifting)
        int spaceAvailable = PalmDocReader.getSpaceAvailable();
        if (spaceAvailable >= fileLength+2048 && !rewritePage) { // replace file
          String tmpName = fileName + ".tmp";
          String bakName = fileName + ".bak";
          if (Book.fileExists(tmpName)) {
            PalmDocReader.deleteFile(tmpName);
          }
          if (Book.fileExists(bakName)) {
            PalmDocReader.deleteFile(bakName);
          }
          PalmDocReader tmpFile = new PalmDocReader();
          int tmpHandle = tmpFile.open(tmpName);
          // copyRange reads from the current file position, so each range needs a seek first.
          seekFile(0);
          lastProgressTime = System.currentTimeMillis();
          success = copyRange(fileStore, fileHandle, 0, offset, tmpFile, tmpHandle) &&
              tmpFile.write(tmpHandle, buffer, 0, buffer.length) == buffer.length ? 1 : 0;
          if (success != 0) {
            // skip beyond region
            offset += text.length;
            seekFile(offset);
            success = copyRange(fileStore, fileHandle, offset, fileLength-offset, tmpFile, tmpHandle) ? 1 : 0;
          }
          tmpFile.close(tmpHandle);
          // Both files are closed before renaming, and the book is reopened under its name
          // afterwards.
          fileStore.close(fileHandle);
          fileHandle = -1;
          success = success!=0 && PalmDocReader.renameFile(fileName, bakName) > 0 ? 1 : 0;
          if (success != 0)
            success = PalmDocReader.renameFile(tmpName, fileName)>0 ? 1 : 0;
          if (success != 0)
            PalmDocReader.deleteFile(bakName);
          else
            PalmDocReader.deleteFile(tmpName);
          fileHandle = fileStore.open(fileName);
        } else if (spaceAvailable >= 2048) { // shift+write
          success = copyShifted(fileStore, fileHandle, offset+text.length, sizeDiff) ? 1 : 0;
          seekFile(offset);
          success = success!=0 && fileStore.write(
              fileHandle, buffer, 0, buffer.length) == buffer.length ? 1 : 0;
          // Unpadded files are truncated after shrinking; padded files keep their length.
          if (sizeDiff < 0 && rewritePage)
            fileStore.truncate(fileHandle, fileLength + sizeDiff);
        } else {
          return "Not enough space!";
        }
        if (success!=0)
          shiftBookmarks(offset, sizeDiff);
      }
      fileLength = fileStore.getLength(fileHandle);
    } catch (Exception e) {
      success=0;
    }
    return success!=0 ? null : "Could not save!";
  }

  /**
   * Moves bytes from offset to the file end by shift within one file. For a positive shift, chunks
   * are copied from the end backwards so nothing is overwritten before it is read. For fileLength
   * 5000, offset 1000 and 1024-byte chunks, reads start at 3976, 2952, 1928, then 1000 for the
   * last 928 bytes.
   */
  public boolean copyShifted(PalmDocReader input, int handle, int offset, int shift) {
    byte chunk[] = Book.ioBuffer;
    int length = fileLength-offset;
    int pos = offset,
        size = Math.min(chunk.length, length);
    boolean stripPadding = trailingPadding;

    if (shift > 0)
      pos = fileLength-size;
    try {
      while (length > 0) {
        int read = Math.min(size, length);
        input.seek(handle, pos);
        read = input.readBytes(handle, chunk, 0, read);
        if (read > 0) {
          input.seek(handle, pos+shift);
          int available = read;
          // When growing a padded file, 0x1A bytes at the end of the last chunk are dropped so the
          // padding absorbs the growth.
          if (stripPadding && shift>0) {
            stripPadding = false;
            while(available>0 && chunk[available-1]==0x1A) available--;
          }
          if (input.write(handle, chunk, 0, available) !=
              available) {
            return false;
          }
          long time = System.currentTimeMillis();
          if (time - lastProgressTime > 1000) {
            lastProgressTime = time;
            Book.showSaveProgress(fileLength-offset-length, fileLength-offset);
          }
        }
        if (read != size) break;
        length -= size;
        pos = (shift>0 ? pos-size : pos+size);
        pos = Math.max(pos, offset);
      }
      // When shrinking a padded file, the freed tail is refilled with 0x1A so the file length
      // stays the same.
      if (shift < 0 && stripPadding) {
        // pad the end of the file with 0x1A bytes
        int extra = -shift;
        input.seek(handle, fileLength - extra);
        for (int i=0; i<extra; i++)
          chunk[i] = 0x1A;
        fileStore.write(fileHandle, chunk, 0, extra);
      }
    } catch (Exception e1) {
      return false;
    }
    return true;
  }
  /**
   * Copies length bytes sequentially from the input's current position; pos only feeds the
   * progress display, shown at most once a second. A short read ends the copy.
   */
  public boolean copyRange(PalmDocReader input, int inputHandle, int offset, int length,
      PalmDocReader output, int outputHandle) {
    byte chunk[] = Book.ioBuffer;
    int pos = offset, size = chunk.length;
    try {
      while (length > 0) {
        int read = Math.min(size, length);
        read = input.readBytes(inputHandle, chunk, 0, read);
        if (read > 0) {
          if (output.write(outputHandle, chunk, 0, read) != read)
            return false;
          long time = System.currentTimeMillis();
          if (time - lastProgressTime > 1000) {
            lastProgressTime = time;
            Book.showSaveProgress(pos, fileLength);
          }
        }
        if (read != size) break;
        length -= size;
        pos += size;
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }
  /**
   * Splits into pieces of 160 characters, or 70 if any character is above 255, and returns the
   * count. 350 characters give 160, 160 and 30. An empty string gives one empty piece. list must
   * have room for every piece.
   */
  public int splitString(String data, String[] list) {
    int maxLength = 160;
    for (int i=0, length=data.length(); i<length; i++) {
      if (data.charAt(i) > 255) { // 16-bit character
        maxLength = 70;
        break;
      }
    }
    int count = ((data.length()-1)/maxLength)+1;
    for (int i=0; i<count; i++) {
      int thisSize = Math.min(data.length(), maxLength);
      String thisString = data.substring(0, thisSize);
      data = data.substring(thisSize);
      list[i] = thisString;
    }
    return count;
  }

  /**
   * The image is loaded once into a static field and drawn near the screen centre.
   */
  public void showWaitImage() {
    try {
      if (waitImage == null) {
        Image image = Image.createImage("/res/wait.png");
        waitImage = new ExtendedImage(image);
      }
      waitImage.blitToScreen(getWidth()/2-6,
          getHeight()/2-9);
    } catch (Exception e) { // showing wait image can't prevent opening
    }
  }



}
