package com.sytaren.webview;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sytaren.webview";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "site";
    public static final int VERSION_CODE = 23;
    public static final String VERSION_NAME = "1.23";
    public static final boolean AUTO_ACTUALIZAR = true;
    // Endereço do site; a propriedade de sistema sytaren.site aponta-o para outro servidor.
    public static final String SITE_URL = System.getProperty("sytaren.site", "https://www.sytaren.com");
}
