import java.util.TimerTask;

/**
 * TimerTask that passes a stored flag to BookReader.onTimer when it fires.
 */
public class DelayedCall extends TimerTask {
    public BookReader target;
    public boolean flag;
    public DelayedCall(BookReader parent, boolean value) {
        flag = value;
        target = parent;
    }

   public final void run() {
        target.onTimer(flag);
    }
}
