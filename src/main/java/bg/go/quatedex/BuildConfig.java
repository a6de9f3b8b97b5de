package bg.go.quatedex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "bg.go.quatedex";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 31520;
    public static final String VERSION_NAME = "v3.15.2";
}
