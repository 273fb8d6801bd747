import java.util.TimerTask;

/**
 * Timer task that sets PayPoint.sendState to 2 when it fires.
 */
final class ResetTask extends TimerTask {
    ResetTask(PayPoint owner) {
    }

    public final void run() {
        PayPoint.sendState = 2;
    }
}
