import java.util.TimerTask;

/**
 * TimerTask that passes its stored nextPage flag to BookReader.tickAutoScroll when it fires.
 */
public class DelayedCall extends TimerTask {
    public BookReader target;
    public boolean nextPage;
    public DelayedCall(BookReader parent, boolean value) {
        nextPage = value;
        target = parent;
    }

   public final void run() {
        target.tickAutoScroll(nextPage);
    }
}
