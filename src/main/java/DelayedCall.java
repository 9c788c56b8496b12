import java.util.TimerTask;

/**
 * TimerTask that passes a stored flag to BookReader.tickAutoScroll when it fires.
 */
public class DelayedCall extends TimerTask {
    public BookReader target;
    public boolean flag;
    public DelayedCall(BookReader parent, boolean value) {
        flag = value;
        target = parent;
    }

   public final void run() {
        target.tickAutoScroll(flag);
    }
}
