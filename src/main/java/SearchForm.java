/*
 * Shows a cancellable progress screen while a background thread searches the open book's bytes for
 * a query, forward or backward from a start offset. startSearch records the query and direction,
 * chooses case handling, reads the total length and starts the thread. run waits until Book marks
 * the search as running, calls search, and passes the found offset (or -1) to Book.onSearchDone.
 * search scans the shared Book.ioBuffer one window at a time, prefilters on the first one or two
 * pattern bytes, and confirms each candidate with matchAt, which also requires the other
 * space-separated terms nearby. updateProgress refreshes the time estimate, page and gauge at most
 * once a second.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class SearchForm extends Form implements Runnable, CommandListener
{
    
    public String query;
    public int start, total;
    public boolean forward, cancelled;
    public Vector terms;
    /**
     * Denominator for the gauge percentage; search sets it to the number of bytes it will scan, so
     * the default of 100 applies only before a search starts.
     */
    public int gaugeMax = 100;
    public long lastUpdate, startTime;
    public PalmDocReader reader;
    /**
     * Handle of the open file that reader reads from; stays -1 until startSearch copies
     * BookReader.fileHandle.
     */
    public int page = -1;

    public Gauge progressGauge;

    public StringItem timeItem;
    public StringItem pageItem;

    /**
     * When false, the query is stored lowercase and data bytes are folded to lowercase before they
     * are compared.
     */
    public boolean caseSensitive;

    public SearchForm()
    {
        super("");
        reader = BookReader.fileStore;
        timeItem = new StringItem("", "");
        pageItem = new StringItem("", "");
        progressGauge = new Gauge("", false, 100, 0);
        append(timeItem);
        append(progressGauge);
        append(pageItem);
        setCommandListener(this);
        addCommand(new Command("Cancel", Command.CANCEL, 1));
    }

    public final void startSearch(String query, String fileName, int start, boolean forward)
    {
        setTitle("Search " + query);
        this.query = query;
        this.start = start;
        this.forward = forward;
        cancelled = false;

        // A query whose upper and lower forms are equal has no letters to fold, so it takes the
        // exact-comparison path; otherwise it is stored lowercase so matchAt can compare it with
        // folded data.
        caseSensitive = Book.matchCase;
        if (!caseSensitive)
        {
            String u = this.query.toUpperCase();
            String l = this.query.toLowerCase();
            if (u.equals(l))
              caseSensitive = true;
            else
              this.query = l;
        }


        try {
           page = BookReader.fileHandle;
           total = reader.getLength(page);
        }
        catch (Exception e)
        {
          // Setting cancelled here makes both scan loops exit before reading anything, so the
          // thread still starts and reports -1 with cancelled true.
          cancelled = true;
        }

        timeItem.setText("  Please wait");
        pageItem.setText(" ");
        progressGauge.setValue(0);
        (new Thread(this)).start();
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Any command sets the flag that the scan loops test before each window, so the search
        // stops after the current window, not partway through it.
        cancelled = true;
    }

    public final void updateProgress(int pi)
    {
        long now = System.currentTimeMillis();
        // Calls less than a second after the last refresh return at once, so per-window calls cost
        // little.
        if (now - lastUpdate < 1000) return;
        lastUpdate = now;
        long passedSec = now - startTime;
        int r, c;
        if (forward)
        {
          r = total - pi;
          c = pi - start;
        }
        else
        {
           r = pi;
           c = start - pi;

        }
        // A zero covered span is raised to 1 only to avoid dividing by zero.
        if (c == 0) c = 1;
        // Remaining time scales elapsed milliseconds by the ratio of remaining to covered bytes.
        // Example: forward from 0 at pi=2000 of total 10000 after 4000 ms gives r=8000, c=2000,
        // and 8000*4000/2000/1000 = 16 seconds, shown as 0:16.
        long maxSec = r * passedSec / c / 1000;
        long maxMin = maxSec / 60;
        maxSec = maxSec % 60;
        if (maxSec < 0) maxSec = 0;

        timeItem.setText(" Max time: " + maxMin + ":" + BookReader.twoDigits((int)maxSec));
        pageItem.setText(" Page " + BookReader.pageNumberFor(pi) + "/" + (BookReader.fileLength / 128 + 1));
        // Percentage of covered bytes out of gaugeMax, the span that search set.
        progressGauge.setValue(c * 100 / gaugeMax);
    }

    /**
     * Busy-waits, yielding, until Book has marked the search as running.
     */
    public final void run()
    {
        Book p = Book.instance;
        while (!p.searchRunning) Thread.yield();

        // start is overwritten with the match offset, or -1, before it is reported.
        start = search(query, start);
        p.onSearchDone(this, query, start, cancelled);
        // Terms and query are released only after the result has been reported; a start past the
        // end returns before terms are split.
        if (terms != null) terms.removeAllElements();
        terms = null;
        query = null;
    }

    private final boolean matchAt(byte[] pattern, byte[] data, int pos, int baseOffset)
    {
        boolean result = true;
        int l = pattern.length;
        if (caseSensitive)
        {
          // The pattern is compared from its last byte back. In folded mode only ASCII A-Z bytes
          // in the data are lowered by adding 32, so pattern bytes must already be lowercase.
          for (int i = l-1; i >= 0; i--)
          {
            if (pattern[i] != data[i+pos]) return false;
          }
        }
        else
        {
          for (int i = l-1; i >= 0; i--)
          {
            byte b = data[i+pos];
            if (b >= 'A' && b <= 'Z') b += 32;
            if (pattern[i] != b) return false;
          }
        }

        // check rest of terms
        if (terms.size() > 1)
        {
            String s = BookReader.instance.readPageText(pos + baseOffset, 80);
            if (!caseSensitive) s = s.toLowerCase();
            for (int i = 1; result && i < terms.size(); i++)
            {
                String term = (String)terms.elementAt(i);
                if (s.indexOf(term) < 0) result = false;
            }
            s = null;
        }
        return result;

    }

    private final int search(String text, int s)
    {

        startTime = System.currentTimeMillis();
        lastUpdate = startTime;
        byte[] data = Book.ioBuffer;
        int dl = data.length;
        try {
        int l = total;
        int from = s;
        // A start beyond the total returns -1 before terms are split, so run can find terms still
        // null.
        if (s > l) return -1;
        // Only the first term is searched for byte by byte; matchAt checks the rest.
        terms = Book.splitString(text, ' ', 0);
        byte[] pattern = BookReader.encodeText((String)terms.elementAt(0));
        int m = pattern.length;

        byte b0 = pattern[0];
        // Both case forms of the first byte are kept so the prefilter accepts either, because the
        // data is not folded at this stage.
        byte lower0 = (byte)Character.toLowerCase((char)(b0&0xff));
        byte upper0 = (byte)Character.toUpperCase((char)(b0&0xff));
        byte b1 = 0, lower1 = 0, upper1 = 0;
        if (m >= 2) {
          b1 = pattern[1];
          if (!caseSensitive){
            lower1 = (byte)Character.toLowerCase((char)(b1&0xff));
            upper1 = (byte)Character.toUpperCase((char)(b1&0xff));
          }
        }

        if (forward)
        {
            gaugeMax = l - from;
            while (s + m <= l && !cancelled)
            {
                reader.seek(page, s);
                int len = dl > l - s ? l - s : dl;
                // len becomes the number of candidate start positions whose whole pattern fits in
                // the bytes read. For example, 4096 bytes with m=5 give 4092 starts.
                len = reader.readBytes(page, data, 0, len) - m + 1;
                if (m >= 2)
                {
                  if (caseSensitive)
                  for (int c = 0; c < len; c++) {
                    // Requiring two matching bytes before calling matchAt avoids most calls;
                    // data[c+1] was read, because c+1 < len+m-1.
                    if (b0 == data[c] && b1 == data[c+1]) {
                      if (matchAt(pattern, data, c, s)) return s+c;
                    }
                  }
                  else
                  {
                    for (int c = 0; c < len; c++) {
                    byte b = data[c];
                    if ((b == upper0 || b == lower0)) {
                      b = data[c+1];
                      if ((b == lower1 || b == upper1) && matchAt(pattern, data, c, s)) return s+c;
                    }
                  }
                  }
                }
                else if (caseSensitive)
                for (int c = 0; c < len; c++) {
                  if (b0 == data[c]) {
                    if (matchAt(pattern, data, c, s)) return s+c;
                  }
                }
                else
                {
                  for (int c = 0; c < len; c++) {
                    byte b = data[c];
                    if ((b == lower0 || b == upper0))
                    {
                      if (matchAt(pattern, data, c, s)) return s+c;
                    }
                  }
                }
                // Advancing by the candidate count makes the next window begin at the first
                // position not yet tried, so a match that straddles two windows is found in the
                // next one.
                s += len;
                updateProgress(s);
            }
            return -1;
        }
        else
        {
          // Here the window walks toward offset 0. Each step moves back dl-m bytes, so consecutive
          // windows overlap by m bytes. Example: from=10000, dl=4096, m=5 gives a first window at
          // 5909.
          gaugeMax = s;
          s = from - (dl - m);
          if (s < 0) {
            // Near the start of the file the window is shortened by the overshoot, so it still
            // ends at the same offset it would have reached.
            dl += s;
            s = 0;
          }
          while (s >= 0 && !cancelled)
          {
             reader.seek(page, s);
             int len = dl > l - s ? l - s : dl;
             len = reader.readBytes(page, data, 0, len);
             if (caseSensitive)
             {
                int c;
                // Starts are tried from the highest downward, so the first hit is the nearest
                // match before the window's end.
                for (c = len - m; c >= 0; c--) {
                  if (b0 == data[c]) {
                    if (matchAt(pattern, data, c, s)) return s+c;
                  }
                }
             }
             else
             {
               for (int c = len - m; c >= 0; c--) {
                byte b = data[c];
                  if (lower0 == b || upper0 == b)
                  {
                    if (matchAt(pattern, data, c, s)) return s+c;
                  }
             }
             }
             updateProgress(s);
             // The window at offset 0 is the last one.
             if (s == 0) return -1;
             s -= dl - m;
             if (s < 0) {
                dl += s;
                s = 0;
              }
          }
          return -1;
        }
        }
        catch (Exception e)
        {
        }
        // Any exception while reading or matching ends the search with -1.
        return -1;
    }


}
