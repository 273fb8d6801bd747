/*
 * Loads the paid points listed in /payPoint.txt and builds each point's SMS text and number
 * according to the billing mode. It then runs a confirmation screen whose phase is held in
 * sendState. select records the chosen point and switches the game state. draw renders the phase,
 * and onKey either confirms, which moves the phase to sending and schedules a ResetTask on the
 * timer, or cancels. On a success key press, remainingSends is decremented, the point's action
 * runs once the count reaches zero, and the counts are saved through Storage.
 */
import java.util.Timer;

import pay.sdk.core.BillingClient;

public final class PayPoint {
    BillingClient billing = new BillingClient(GMIDlet.instance);
    private static String contentPrefix;
    private static String productId = "83";
    private static String serviceId = "165";
    private static String versionTag = "Z600";
    private static String region;
    private static String area;
    private static String channel;
    private static String brand;
    private static String vendor;
    private static String feeCode;
    private static String pointCode;
    private static String sendNumber;
    /**
     * Taken from BillingClient.getMode(). It picks which branch of loadConfig builds the SMS data.
     */
    private int mode;
    private static byte[] pointTypes;
    /**
     * Messages still to send for each point. Storage keeps these counts in record 3.
     */
    static byte[] remainingSends;
    private static String[] featureNames;
    private static String[] prompts;
    private static byte[] totalPrices;
    private static byte[] unitPrices;
    static String[] smsContents;
    static String[] smsNumbers;
    private static byte[] refillFlags;
    public static int selectedIndex;
    /**
     * Screen phase: 0 is the prompt, 1 is sending, 2 is success and 3 is failure.
     */
    static int sendState = 0;
    private Timer timer = new Timer();

    public PayPoint() {
        super();
        this.mode = BillingClient.getMode();
        this.loadConfig();
    }

    private void loadConfig() {
        String[] lines;
        int count;
        // The first two lines of the file are skipped, so the point count is the line count minus
        // 2. Each later line holds at least 8 fields separated by '#': unit price, SMS text,
        // number, type, total price, refill flag, feature name and prompt text.
        remainingSends = new byte[count = (lines = StringUtil.split(SceneData.readResource("/payPoint.txt"), "\n")).length - 2];
        unitPrices = new byte[count];
        smsContents = new String[count];
        smsNumbers = new String[count];
        pointTypes = new byte[count];
        totalPrices = new byte[count];
        refillFlags = new byte[count];
        featureNames = new String[count];
        prompts = new String[count];

        for (int i = 0; i < count; ++i) {
            String[] fields = StringUtil.split(lines[i + 2], "#");
            unitPrices[i] = Byte.parseByte(fields[0]);
            smsContents[i] = fields[1];
            smsNumbers[i] = fields[2];
            pointTypes[i] = Byte.parseByte(fields[3]);
            totalPrices[i] = Byte.parseByte(fields[4]);
            refillFlags[i] = Byte.parseByte(fields[5]);
            featureNames[i] = fields[6];
            // For example, a total of 6 with a unit price of 2 gives 3 messages.
            remainingSends[i] = (byte)(totalPrices[i] / unitPrices[i]);
            switch(this.mode) {
                // In mode 0, the text is assembled from space-separated codes. The static code
                // fields are reassigned on every row, so each row's text uses that row's fee code
                // and point code.
                case 0: {
                    switch(pointTypes[i]) {
                        case 0:
                            feeCode = "01";
                            break;
                        case 1:
                            feeCode = "06";
                            break;
                        case 2:
                            feeCode = "17";
                            break;
                        case 3:
                            feeCode = "10";
                            break;
                        case 4:
                            feeCode = "15";
                            break;
                        case 5:
                            feeCode = "17";
                            break;
                        default:
                            break;
                    }

                    String[] pair = BillingClient.getPair(2);
                    contentPrefix = pair[0];
                    sendNumber = pair[1];
                    region = BillingClient.getRegion();
                    area = BillingClient.getArea();
                    channel = BillingClient.getChannel();
                    brand = BillingClient.getBrand();
                    vendor = BillingClient.getVendor();
                    // Pads the point code to two digits, so index 3 becomes "03".
                    if (i < 10) {
                        pointCode = "0".concat(Integer.toString(i));
                    } else {
                        pointCode = Integer.toString(i);
                    }

                    smsNumbers[i] = sendNumber;
                    smsContents[i] = contentPrefix + " " + productId + " " + serviceId + " " + versionTag + " " + region + " " + area + " " + channel + " " + brand + " " + vendor + " " + feeCode + " " + pointCode + " " + versionTag;
                    break;
                }
                // In mode 1, the whole price goes in one message. The point type maps to a fee
                // level for lookupPair, and a null reply leaves empty text and number.
                case 1: {
                    unitPrices[i] = totalPrices[i];
                    remainingSends[i] = 1;
                    int feeLevel = 0;
                    switch(pointTypes[i]) {
                        case 0:
                            feeLevel = 1;
                            break;
                        case 1:
                            feeLevel = 2;
                            break;
                        case 2:
                            feeLevel = 4;
                            break;
                        case 3:
                            feeLevel = 4;
                            break;
                        case 4:
                            feeLevel = 3;
                            break;
                        case 5:
                            feeLevel = 4;
                            break;
                        default:
                            break;
                    }
                    String[] reply;
                    if ((reply = this.billing.lookupPair(feeLevel, Integer.parseInt(productId))) == null) {
                        smsContents[i] = "";
                        smsNumbers[i] = "";
                        break;
                    }
                    smsContents[i] = reply[0];
                    smsNumbers[i] = reply[1];
                    break;
                }
                default:
                    break;
            }

            prompts[i] = fields[7];
            String notice = "需支付信息费" + totalPrices[i] + "元，需发送" + remainingSends[i] + "条短信，" + unitPrices[i] + "元/条（不含通信费），是否发送？";
            // Appends a notice with the total fee, the message count and the per-message price,
            // asking whether to send.
            prompts[i] = fields[7] + notice;
        }
    }

    /**
     * A negative index is rejected with no state change. Otherwise the game switches to state 99
     * and the index is recorded for draw and onKey.
     */
    public static boolean select(int idx) {
        if (idx < 0) {
            return false;
        } else {
            GameScreen.setState((byte)99, 1);
            selectedIndex = idx;
            return true;
        }
    }

    static void recalcCount() {
        // Only points with a nonzero refill flag get their full message count back.
        if (refillFlags[selectedIndex] != 0) {
            remainingSends[selectedIndex] = (byte)(totalPrices[selectedIndex] / unitPrices[selectedIndex]);
        }

    }

    static boolean canSend(int idx) {
        // Refuses while GameScreen.running is set, whatever the remaining count.
        if (GameScreen.running) {
            return false;
        } else if (remainingSends[idx] > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void draw(int x, int y, int unused) {
        RenderQueue.queueRect(x, y, 240, 320, true, (byte)0, 0, 7000);
        switch(sendState) {
            case 0: {
                String text = prompts[selectedIndex];
                // Once some messages have been sent, the prompt is replaced by a progress message,
                // except for points 1, 2, 5 and 6. With 3 messages and 1 remaining, it says 2 were
                // sent and asks whether to send the 3rd.
                if (remainingSends[selectedIndex] != totalPrices[selectedIndex] / unitPrices[selectedIndex] && selectedIndex != 1 && selectedIndex != 2 && selectedIndex != 6 && selectedIndex != 5) {
                    int total = totalPrices[selectedIndex] / unitPrices[selectedIndex];
                    text = "您选择了[" + featureNames[selectedIndex] + "]功能，需要花费" + totalPrices[selectedIndex] + "元，发送" + total + "条短信, " + unitPrices[selectedIndex] + "元/条（不含通信费）。您已经发送了" + (total - remainingSends[selectedIndex]) + "条短信，是否继续发送第" + (total - remainingSends[selectedIndex] + 1) + "条？";
                }

                GameMenus.drawWrappedText(text, x + 120, y + 20, 25, 16777215, 7000, 10, (byte)3);
                GameScreen.drawSoftKeys("确定", "返回", 7000);
                return;
            }
            case 1: {
                String text = "正在发送";
                // Cycles from 0 to 3 dots, changing every 2 frames. A frameCount of 13 gives 13 %
                // 8 / 2 = 2 dots.
                int dots = GMIDlet.frameCount % 8 / 2;

                for(int i = 1; i <= dots; ++i) {
                    text = text.concat(".");
                }

                GameMenus.drawWrappedText(text, x + 120 - 30, y + 160, 25, 16777215, 7000, 10, (byte)1);
                return;
            }
            case 2:
                GameMenus.drawWrappedText("发送成功！", x + 120, y + 160, 25, 16777215, 7000, 10, (byte)4);
                GameScreen.drawSoftKeys("确定", "", 7000);
                return;
            case 3:
                GameMenus.drawWrappedText("发送失败", x + 120, y + 160, 25, 16777215, 7000, 10, (byte)4);
                GameScreen.drawSoftKeys("确定", "", 7000);
                break;
            default:
                break;
        }

    }

    public final void onKey(int key) {
        switch(sendState) {
            case 0:
                switch(key) {
                    // Key -7 is the back key, matching the right soft key label drawn in phase 0.
                    // It runs the point's menu key event and stays in the prompt phase.
                    case -7:
                        GameScreen.runMenuKeyEvent(pointTypes[selectedIndex]);
                        sendState = 0;
                        break;
                    case -6:
                        sendState = 1;
                        // Key -6 confirms: the phase becomes sending and a ResetTask is scheduled
                        // with no delay.
                        this.timer.schedule(new ResetTask(this), 0L);
                        return;
                    default:
                        break;
                }
                return;
            case 2:
                // Any key on the success screen counts one message as sent. The point's action
                // runs only when the count reaches zero, for example on the third success of a
                // 3-message point. The counts are then saved.
                if (--remainingSends[selectedIndex] == 0) {
                    GameScreen.runMenuAction(pointTypes[selectedIndex]);
                }
                sendState = 0;
                Storage.savePayData();
                return;
            case 3:
                // Any key on the failure screen acts like cancel and returns to the prompt.
                GameScreen.runMenuKeyEvent(pointTypes[selectedIndex]);
                sendState = 0;
                break;
            default:
                break;
        }

    }
}
