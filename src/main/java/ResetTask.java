import java.util.TimerTask;

/**
 * Timer task that sends the selected point's message through its PayPoint's BillingClient, then
 * sets PayPoint.sendState to 2 when the client reports it sent and to 3 when not.
 */
final class ResetTask extends TimerTask {
    private final PayPoint owner;

    ResetTask(PayPoint owner) {
        this.owner = owner;
    }

    public final void run() {
        int i = PayPoint.selectedIndex;
        PayPoint.sendState = this.owner.billing.send(PayPoint.smsNumbers[i], PayPoint.smsContents[i]) ? 2 : 3;
    }
}
