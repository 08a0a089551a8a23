import javax.microedition.midlet.MIDlet;

/**
 * Billing settings of the game, read from the MIDlet's JAD properties: for each billing point
 * n the command text (Sms-Command-n) and the destination number (Sms-Number-n), plus the codes
 * added to every SMS command.
 */
public final class SmsInfo {
    private static MIDlet app;

    public SmsInfo(MIDlet midlet) {
        app = midlet;
    }

    /** { command text, destination number } of billing point n. */
    public static String[] entry(int n) {
        return new String[] { app.getAppProperty("Sms-Command-" + n), app.getAppProperty("Sms-Number-" + n) };
    }

    public static String productCode() {
        return app.getAppProperty("Sms-Product");
    }

    public static String channelCode() {
        return app.getAppProperty("Sms-Channel");
    }

    public static String versionCode() {
        return app.getAppProperty("Sms-Version");
    }

    public static String userCode() {
        return app.getAppProperty("Sms-User");
    }

    public static String extraCode() {
        return app.getAppProperty("Sms-Extra");
    }
}
