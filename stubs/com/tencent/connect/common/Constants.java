// Stand-in for the Tencent QQ open SDK (not served by the registry): the request code and the
// login parameter keys the callers use.
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 11101;

    public static final String KEY_RESTORE_LANDSCAPE = "key_restore_landscape";
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_QRCODE = "key_qrcode";
    public static final String KEY_ENABLE_SHOW_DOWNLOAD_URL = "enable_show_download_url";
}
