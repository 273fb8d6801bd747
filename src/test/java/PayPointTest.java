/*
 * Drives the purchase dialog (state 99) with keys after booting to the title. Each test tells
 * BillingClient whether messages go out, and unpaid resets it to refusal after each test. send
 * opens a point through PayPoint.select, unless the dialog is already open. It then sends with the
 * left soft key and waits for sendState 2 (sent) or 3 (refused).
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import pay.sdk.core.BillingClient;

/** The purchase dialog (state 99) sending through the billing stand-in. */
public class PayPointTest {

    @BeforeClass
    public static void boot() {
        Phone.bootToTitle();
    }

    @After
    public void unpaid() {
        BillingClient.reportSent(false);
    }

    /** Opens the point from the title, confirms it and waits for the client's answer. */
    private static void send(int point) {
        if (GameScreen.state != 99) {
            GameScreen.savedState = 2;
            PayPoint.select(point);
            Phone.waitFor(() -> GameScreen.state == 99, 5000);
        }
        Phone.press(Phone.LSK);
        Phone.waitFor(() -> PayPoint.sendState > 1, 5000);
    }

    @Test
    public void theStandInRefusesAndNothingIsGranted() {
        int money = GameMain.money;
        send(1);
        assertEquals(3, PayPoint.sendState);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.state == 44, 5000);
        assertEquals(money, GameMain.money);
        // A refused send leaves point 1's remaining count at 1.
        assertEquals(1, PayPoint.remainingSends[1]);
    }

    @Test
    public void aSentMessageGrantsItsPoint() {
        BillingClient.reportSent(true);
        int money = GameMain.money;
        send(1);
        assertEquals(2, PayPoint.sendState);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.state == 44, 5000);
        assertEquals(money + 10000, GameMain.money);
        assertEquals("refilled", 1, PayPoint.remainingSends[1]);
    }

    @Test
    public void aPointOfTwoMessagesGrantsAfterTheLast() {
        BillingClient.reportSent(true);
        int crossbows = GameScreen.gold;
        // Point 3 needs two messages. After the first, the dialog stays open with 1 left and
        // nothing granted; the second adds 10 to GameScreen.gold and returns to the title.
        send(3);
        Phone.press(Phone.FIRE);
        assertEquals(99, GameScreen.state);
        assertEquals(1, PayPoint.remainingSends[3]);
        assertEquals(crossbows, GameScreen.gold);
        send(3);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.state == 2, 5000);
        assertEquals(crossbows + 10, GameScreen.gold);
    }

    @Test
    public void theRemainingCountsAreSaved() {
        BillingClient.reportSent(true);
        send(2);
        Phone.press(Phone.FIRE);
        assertEquals(1, PayPoint.remainingSends[2]);
        assertEquals(0, GameMain.heroStatus[11]);
        PayPoint.remainingSends[2] = 2;
        // Loading the pay data brings back the saved count of 1 over the 2 set in memory.
        Storage.loadPayData();
        assertEquals(1, PayPoint.remainingSends[2]);
        Phone.press(Phone.RSK);
    }
}
