/*
 * Downloads one HTTP resource into a named local record while a form shows progress. The
 * constructor builds the record name, opens the record and measures any existing content, builds
 * the form, then starts a worker thread. run waits for Book.downloadPending, calls download, then
 * reports the outcome to Book.onDownloadDone. download checks free space, may send a Range
 * request, and sizes the transfer from the reply length, the free space and any session cap. It
 * then copies 512-byte chunks, updating progress and stopping when commandAction sets cancelled
 * from the UI thread; a transfer that stops short gets a trailer pointing at the next 128-byte
 * page.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Form that streams one URL into a stored record on its own thread, shows progress, and reports
 * the outcome to Book through onDownloadDone.
 */
public class PageDownloader extends Form implements Runnable, CommandListener {

    public boolean cancelled; // cancelled by user, or the record could not be opened
    public Book book;
    public PalmDocReader store;
    public Gauge progressGauge = null;
    public StringItem sizeItem;
    public StringItem statusItem;
    public String url;
    public String recordName;
    public String errorMessage;
    /**
     * Before download, totalLength holds the existing record's length; download then replaces it
     * with the number of bytes it plans to fetch.
     */
    public long totalLength, bytesDone;
    /**
     * startTime is set just before the copy loop; lastUpdate throttles updateProgress to one
     * redraw per second.
     */
    public long startTime, lastUpdate;
    public long contentLength; // the length reported by the server
    /**
     * True when the record already had content on open; download then replaces that content if the
     * server answers a ranged request with 206.
     */
    public boolean resuming;
    public boolean sizeKnown;

    /**
     * A start or end offset that is nonzero turns on a Range request; progressMax is the gauge's
     * denominator and only becomes the transfer size inside download.
     */
    public int startOffset, endOffset, progressMax;
    /**
     * Stays -1 if the record could not be opened.
     */
    public int recordId = -1;

    public static String fileNameOf(String url) {
        int end = url.length();
        int query = url.indexOf('?');
        if (query > 0) {
            end = query;
        }
        // With no slash, slash is -1 and the whole text before end is returned.
        int slash = url.lastIndexOf('/', end);
        // special case for directory names
        if (slash == end - 1) {
            end = slash;
            slash = url.lastIndexOf('/', slash - 1);
        }
        return url.substring(slash + 1, end);
    }

    public PageDownloader(String _url, String name, int start, int end) {
        super("");

        progressMax = 100;
        book = Book.instance;
        startOffset = start;
        endOffset = end;

        url = _url;
        if (name.length() == 0) {
            recordName = fileNameOf(url);
            name = recordName;
        } else {
            recordName = name;
        }
        // The folder prefix is added only to the stored name; the status item still shows the bare
        // name.
        recordName = book.currentFolderPrefix() + recordName;
        errorMessage = null;
        store = new PalmDocReader();
        cancelled = false;
        bytesDone = 0;
        try {
            recordId = store.open(recordName);
            totalLength = store.getLength(recordId);
            resuming = (totalLength > 0);
        } catch (Exception e) {
            // A failed open skips the transfer in run, which still reports back to Book as
            // cancelled.
            cancelled = true;
        }

        setTitle("Downloading...");
        statusItem = new StringItem(name, "   Connecting...");
        sizeItem = new StringItem("", " ");
        progressGauge = new Gauge("", false, 100, 0);
        append(statusItem);
        append(progressGauge);
        append(sizeItem);

        addCommand(new Command("Cancel", Command.CANCEL, 1));
        setCommandListener(this);
        lastUpdate = System.currentTimeMillis();

        // The thread is started last, so run sees every field already set.
        new Thread(this).start();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // for now, there is only one command available
        cancelled = true;
    }

    public final void updateProgress(int pos) {
        long now = System.currentTimeMillis();
        if ((now - lastUpdate) < 1000) {
            return;
        }
        lastUpdate = now;
        long timeTaken = now - startTime;
        long bytesLeft = totalLength - pos;
        // A default of 900 bytes per second is used until 4 s and 4000 bytes have passed; after
        // that the measured rate is used, with a floor of 100.
        long speed = 900; // estimated transfer speed
        if (timeTaken > 4000 && pos > 4000) {
            if ((speed = pos / (timeTaken / 1000)) < 100) {
                speed = 100;
            }
        }
        // For example, pos 20000 after 10000 ms gives speed 2000; with totalLength 60000, 40000
        // bytes are left, which takes 20 s, so mins 0 and secs 20.
        long timeLeft = bytesLeft / speed;
        long mins = timeLeft / 60;
        long secs = timeLeft % 60;
        String timeRemaining = "?";
        if (sizeKnown) {
            timeRemaining = mins + ":" + BookReader.twoDigits((int) secs);
        }
        timeRemaining = " Remaining: " + timeRemaining;
        statusItem.setText(timeRemaining);
        // progressMax has already been set to totalLength, so this is the percentage done.
        progressGauge.setValue((pos * 100) / progressMax);

        int done = pos / 1024;
        long total = totalLength / 1024;
        sizeItem.setText("      " + done + "/" + total + " k");
    }

    public final void run() {
        if (!cancelled) {
            // Busy-waits, yielding, until Book sets downloadPending.
            while (!book.downloadPending) {
                Thread.yield();
            }
            download(url);
        }
        book.onDownloadDone(this, recordName, cancelled, errorMessage);
    }

    private final long download(String url) {
        long filePos;
        boolean populated = false; // used only when resuming
        boolean srcExhausted = true;
        byte[] buffer = new byte[512];
        // Starts at minus 4096 so that 4 KB of storage is never filled; the existing record's
        // length is added too, as its space can be reused.
        int spaceLeft = -1024*4; // keep 4k in reserve

        sizeKnown = true;
        HttpConnection conn = null;
        InputStream in = null;
        filePos = 0;
        try {
            spaceLeft += PalmDocReader.getSpaceAvailable();
            spaceLeft += totalLength;
            if (spaceLeft <= 0) {
                errorMessage = "Filesystem full!";
                throw new Exception(errorMessage);
            }

            conn =
                    (HttpConnection) Connector.open(url);
            // if not a full download, use a range request
            int maxForThisSession = 0;
            // The request asks for everything from startOffset onward; an end offset only sets a
            // local cap, for example start 1000 and end 1999 give 1000 bytes.
            if ((startOffset + endOffset) != 0) {
                if (endOffset != 0) {
                    srcExhausted = false;
                    maxForThisSession = endOffset - startOffset + 1;
                }
                conn.setRequestProperty("Range", "bytes=" +
                        startOffset + "-");
            }

            if (conn == null) {
                errorMessage = "Connection failed";
                throw new Exception(errorMessage);
            }

            in = conn.openInputStream();
            if (in == null) {
                errorMessage = "No inputstream";
                throw new Exception(errorMessage);
            }

            int code = conn.getResponseCode();
            // Only 200 and 206 are accepted; 404 gets its own message, and any other code is shown
            // as a number.
            if ((code != HttpConnection.HTTP_OK) && (code != HttpConnection.HTTP_PARTIAL)) {
                errorMessage = "Not found (404)";
                if (code != HttpConnection.HTTP_NOT_FOUND) {
                    errorMessage = "Http err " + code;
                }
                throw new Exception(errorMessage);
            }

            // getLength gives -1 when the server sends no length; min with the cap keeps it -1, so
            // the unknown-size branch below still runs.
            long bytesToFetch = conn.getLength();

            contentLength = bytesToFetch;

            // now truncate length if necessary
            if (maxForThisSession != 0) {
                // A reply shorter than the cap means the source ends inside this session; a reply
                // of unknown length (-1) ends it only at its end of stream, seen below.
                srcExhausted = bytesToFetch >= 0 && bytesToFetch < maxForThisSession;
                bytesToFetch = Math.min(bytesToFetch, maxForThisSession);
            }

            totalLength = bytesToFetch;
            // check if we need to truncate due to limited space
            if (bytesToFetch > spaceLeft) {
                setTitle("Need " + (bytesToFetch / 1024)
                        + "k free");
                srcExhausted = false;
                bytesToFetch = spaceLeft;        // no filesystem space
                totalLength = bytesToFetch;
                totalLength = Math.max(1024, totalLength);
                bytesToFetch = totalLength;
            } else if (bytesToFetch <= 0) {
                sizeKnown = false;
                bytesToFetch = spaceLeft;        // unknown remote filesize
                // but it has to fit
                if (maxForThisSession != 0) {
                    bytesToFetch = Math.min(bytesToFetch,
                            maxForThisSession);
                }
                totalLength = bytesToFetch;
            }

            startTime = System.currentTimeMillis();
            // The gauge fraction and the remaining-time estimate both use this planned size.
            progressMax = (int) totalLength;

            while (bytesDone < bytesToFetch) {
                if (cancelled) {
                    // A cancel after some bytes have arrived keeps the partial record with no
                    // error message.
                    if (bytesDone == 0) {
                        errorMessage = "Download cancelled";
                    }
                    break;
                }
                int maxBytes = (int) (bytesToFetch - bytesDone);
                // Each read asks for at most 512 bytes and never more than the amount still
                // planned.
                if (maxBytes > buffer.length) {
                    maxBytes = buffer.length;
                }
                int len = in.read(buffer, 0, maxBytes);
                if (len > 0) {
                    bytesDone += len;
                    if (!populated) {
                        // On the first chunk of a 206 reply from a nonzero offset, the existing
                        // content is deleted and the record reopened, so the record starts with a
                        // header giving its starting page.
                        if ((startOffset > 0) && (code == HttpConnection.HTTP_PARTIAL)) {
                            if (resuming) {
                                try {
                                    store.close(recordId);
                                    book.reader.closeBook();
                                    book.deleteFile(recordName, false);
                                    recordId = store.open(recordName);
                                } catch (Exception e) {
                                }
                            }
                            writeHeader("", 0);
                        }
                        book.addRecent(recordName);
                        populated = true;
                    }
                    store.write(recordId, buffer, 0, len);
                }
                // A read that returns 0 matches neither branch and the loop reads again; -1 ends
                // it, and with an unknown size the bytes received become the total.
                if (len < 0) {
                    if (!sizeKnown) {
                        totalLength = bytesDone;        // we know the EOF now
                        srcExhausted = true;
                    }
                    break;
                }
                updateProgress((int) bytesDone);
            }
        } catch (IOException e) {
            errorMessage = "IO Error";
        } catch (SecurityException e) {
            errorMessage = "Not allowed";
        } catch (IllegalArgumentException e) {
            errorMessage = "Cannot open";
        } catch (Exception e) {
            // Keeps a message set just before a deliberate throw; any other exception gets a
            // generic one.
            if (errorMessage == null) {
                errorMessage = "Unknown error";
            }
        }
        try {
            int len = store.getLength(recordId);
            // An empty record is deleted rather than kept.
            if (len == 0) {
                store.close(recordId);
                PalmDocReader.deleteFile(recordName);
            } else {
                if ((len < totalLength) || !srcExhausted) {
                    // write pointer to the next page, one record back
                    writeHeader("\r\n<<more>>\r\n", bytesDone - 128);
                }
                store.close(recordId);
            }
            conn.close();
            in.close();
        } catch (Exception e) {
        }
        return bytesDone;
    }

    public final void writeHeader(String s, long position) throws IOException {
        s += url;
        s += "\r\nPage ";
        // Pages are 128-byte units counted from 1; with start 0 and position 300 this gives page
        // 3.
        s += (((position + startOffset) / 128) + 1);
        if (sizeKnown) {
            s += " of ";
            // The total counts whole 128-byte pages from the server's reported length, with no +1;
            // startOffset 0 and length 1000 give "of 7", even when this session was capped.
            s += (((startOffset + contentLength) / 128));
        }
        s += "\r\n\r\n";
        byte[] header = s.getBytes();
        store.write(recordId, header, 0, header.length);
    }
}
