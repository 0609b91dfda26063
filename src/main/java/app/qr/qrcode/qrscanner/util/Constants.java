/*
 * Gathers app-wide constants in one holder that cannot be instantiated: integer request codes,
 * string keys for stored preferences and premium options, and time spans. The time spans are
 * converted once, when the class loads, into milliseconds with TimeUnit.
 */
package app.qr.qrcode.qrscanner.util;

import java.util.concurrent.TimeUnit;

public class Constants {
    public static final String ID="id";
    //Request codes
    public static final int ZBAR_CAMERA_PERMISSION = 1;
    public static final int EXTERNAL_STORAGE_PERMISSION = 2;
    public static final int EXTERNAL_STORAGE_SHARE = 3;
    public static final int LOCATIONS_PERMISSION = 34;
    public static final int REQUEST_INVITE   = 1;

    public static final int IMAGE_SIZE = 1000;

    //Shared preference keys
    public static final String PREFS_LOCATION = "location";
    public static final String PREFS_TIME = "time";
    public static final String PREFS_LATITUDE = "latitude";
    public static final String PREFS_LONGITUDE = "longitude";
    public static final String PREFS_HAS_PREMIUM = "has_premium";
    public static final String PREFS_SNACKBAR_SHOWN = "snackbar_shown";
    public static final String PREFS_FIRST_START = "first_start";

    //Premium constants
    public static final String PREMIUM = "premium";
    public static final String PREMIUM_WITH_DISCOUNT = "premium_with_discount";
    public static final String SELECT_ONLY_ONCE = "select_only_once";

    //Time spans in milliseconds
    public static final long DIFFERENCE = TimeUnit.MINUTES.toMillis(5); //5 minutes
    /**
     * Evaluates to 43,200,000 ms (12 × 3,600,000).
     */
    public static final long SNACKBAR_SHOW_TIME = TimeUnit.HOURS.toMillis(12); //12 hours
    /**
     * Evaluates to 5,000 ms.
     */
    public static final long DIFFERENCE_SCAN = TimeUnit.SECONDS.toMillis(5); //5 seconds

    // To prevent someone from accidentally instantiating the constants class,
    // give it a private constructor.
    private Constants(){
    }
}
