package online.belrilor.clever;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "online.belrilor.clever";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 19;
    public static final String VERSION_NAME = "0.4.7";
    public static final String API_BASE = "https://backend.example";
    public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
}
