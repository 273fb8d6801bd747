import java.util.TimerTask;

/**
 * Timer task that sets PayPoint.state to 2 when it fires.
 */
final class ResetTask extends TimerTask {
    ResetTask(PayPoint owner) {
    }

    public final void run() {
        PayPoint.state = 2;
    }
}
