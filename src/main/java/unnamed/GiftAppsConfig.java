package unnamed;

/**
 * Settings of the apps-suggestion list. serverUrl is the server's address: by default the
 * stand-in folder stubs/giftapps served on this machine's port 8000.
 */
public class GiftAppsConfig {
    public static String serverUrl = "http://localhost:8000";
    public static String packageName;
    /** The loaded list, each entry "packageName,name". */
    public static String[] apps;
}
