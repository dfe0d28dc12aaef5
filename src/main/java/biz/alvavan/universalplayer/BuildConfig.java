package biz.alvavan.universalplayer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.vydeoplayer.app";
    public static final String BUILD_TYPE = "officialDirect";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.0.6";
    public static final String MEMBER_BASE_URL = "https://portal.example/cartadmin";
    public static final String PRODUCT_RECOVERY_URL = "https://recovery.example/login/forgot";
    public static final boolean SIDELOAD_UPDATES = true;
    public static final String UPDATE_DISCOVERY_URL = "https://portal.example/cartadmin/player/api/v1/official-release.php";

    public static final String UPDATE_CHANNEL = "official";

    public static final boolean ANALYTICS_AUTO_START = true;
    public static final boolean DEVICE_IDENTITY_ENABLED = true;
}
