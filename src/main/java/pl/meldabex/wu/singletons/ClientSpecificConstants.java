package pl.meldabex.wu.singletons;

public class ClientSpecificConstants {

    public static final String APP_ID = "YOUR_APP_ID";

    // -Dwu.backend.url points the app at another server, e.g. the stand-in on this machine
    public static final String BACKEND_URL = System.getProperty("wu.backend.url", "https://wu.example");
    public static final String PHOTO_URL = System.getProperty("wu.backend.url", "https://portal.example");
    public static final String BACKEND_API_URL = BACKEND_URL + "/api.aspx";



    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**LAUNCHER SETTINGS**/
    public static final Boolean EnableMapsAndGames = false;

    public static final Boolean EnableSubjectsSelect = true;

    //Uwaga ! EnableUserTypeSelectionAtLogin musi być zawsze TRUE gdy EnableSubjectsSelect jest TRUE!
    public static final Boolean EnableUserTypeSelectionAtLogin = EnableSubjectsSelect;

    public static final Integer DefaultUserTypeAtLogin = 0;

    /**
     * Follows EnableSubjectsSelect through EnableUserTypeSelectionAtLogin, and hideBalance follows
     * this in turn, so that one switch sets all three.
     */
    public static final Boolean AllowDemoMode = EnableUserTypeSelectionAtLogin;

    public static final Boolean hideBalance = AllowDemoMode;

}
