/*
 * Stand-in for the phone operator's SMS billing SDK, which can't be had. It sends nothing and
 * answers unpaid: getMode() gives -1, so PayPoint keeps the prices from /payPoint.txt, and send()
 * reports failure unless a test has called reportSent(true).
 */
package pay.sdk.core;

import javax.microedition.midlet.MIDlet;

public class BillingClient {

    private static boolean sent;

    public BillingClient(MIDlet midlet) {
    }

    public static int getMode() {
        return -1;
    }

    public static String[] getPair(int kind) {
        return new String[] {"", ""};
    }

    public static String getRegion() {
        return "";
    }

    public static String getArea() {
        return "";
    }

    public static String getChannel() {
        return "";
    }

    public static String getBrand() {
        return "";
    }

    public static String getVendor() {
        return "";
    }

    public static String getPlatformUrl() {
        return "";
    }

    public String[] lookupPair(int feeLevel, int productId) {
        return null;
    }

    public boolean send(String number, String content) {
        return sent;
    }

    public static void reportSent(boolean value) {
        sent = value;
    }
}
