package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * <p/>
 * The class DeviceUtils is a utility for getting information about the current runtime device.
 * <p/>
 * The methods available provide information on the device and device runtime such as the OS that is running, dynamic screen orientation, Android OS version and
 * hardware specs.
 * <p/>
 * The bulk of the methods are modeled on iOS SDK equivalents; the general idea of these utilities is that often app developers prefer to check properties of
 * the runtime instead of checking the exact model of device.
 */
public class DeviceUtils {

  /* Enables caching of the screen bounds */
  static private final boolean ENABLE_CACHING = true;

  /**
   * Thresholds in density independent pixels. They are compared against the shorter and longer
   * screen sides, so orientation does not matter.
   */
  static private final float MIN_TABLET_WIDTH_DIPS = 480.0f;
  static private final float MIN_TABLET_HEIGHT_DIPS = 640.0f;

  private DeviceUtils() {
  }

  /**
   * Tests if the device is running with the given API level.
   *
   * @param requestedLevel
   * @return
   */
  public static boolean isRunningOnDeviceWithMinimumAPILevel(int requestedLevel) {
    // API levels increase by one with each release, so a plain >= comparison checks for a minimum
    // level.
    final int runningLevel = android.os.Build.VERSION.SDK_INT;

    // Test with a simple >=
    // The integer API levels will issue in a monotonic increase from 1
    return runningLevel >= requestedLevel;

  }

  /**
   * Tests if the passed screen orientation is Landscape.
   *
   * @param screenOrientation
   * @return
   */
  public static boolean UIInterfaceOrientationIsLandscape(int screenOrientation) {
    return screenOrientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * Returns the current screen orientation
   *
   * @param context
   * @return Configuration.ORIENTATION_LANDSCAPE or Configuration.ORIENTATION_PORTRAIT
   */
  public static int screenOrientation(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // The display size already reflects the rotation, so a screen wider than it is tall is
    // landscape whatever the device's natural orientation.
    Point size = new Point();
    display.getSize(size);
    if (size.x > size.y)
      return Configuration.ORIENTATION_LANDSCAPE;
    else
      return Configuration.ORIENTATION_PORTRAIT;

  }

  /**
   * Shared by every caller and never invalidated automatically. After a rotation the cached size
   * is stale until clearCacheData is called.
   */
  private static RectF cachedScreenBounds = null;

  /**
   * Returns the screen propeties for determining screen bounds. This properties may not be available from immediately after Activity.onCreate() has fired.
   *
   * @param context
   * @return
   */
  public static RectF screenbounds(Context context) {
    // Returns the cached rectangle as is. A caller that changes it changes the cached value.
    if (ENABLE_CACHING && cachedScreenBounds != null)
      return cachedScreenBounds;


    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point size = new Point();

    // Display.getSize exists from API 13; older levels read width and height separately.
    if (Build.VERSION.SDK_INT >= 13)
      display.getSize(size);
    else {
      //noinspection deprecation
      size.x = display.getWidth();
      //noinspection deprecation
      size.y = display.getHeight();
    }

    final float screenBoundsHeight = size.y;
    final float screenBoundsWidth = size.x;

    cachedScreenBounds = new RectF(0.0f, 0.0f, screenBoundsWidth, screenBoundsHeight);
    return cachedScreenBounds;
  }

  /**
   * Returns a string containing the current screen properties in "640x480" format for use in API headers.
   *
   * @param context
   * @return
   */
  public static String screenBoundsString(Context context) {
    final RectF screenBoundsRect = screenbounds(context);

    // Truncates the float sizes to whole numbers, for example 1080.0 x 1920.0 becomes "1080x1920".
    final Integer width = (int) screenBoundsRect.width();
    final Integer height = (int) screenBoundsRect.height();

    return width + "x" + height;
  }


  /**
   * Returns the device platform, manufacturer and model for use in API headers
   *
   * @param context
   * @return
   */
  public static String deviceUname(Context context) {

    // Example: "android;manufacturer=X;model=Y;api=19".
    return "android" + ";manufacturer=" + android.os.Build.MANUFACTURER + ";model=" + android.os.Build.MODEL + ";api=" + android.os.Build.VERSION.SDK_INT;

  }

  /**
   * Returns the application name for use in API headers
   *
   * @param context
   * @return
   */
  public static String getApplicationName(Context context) {
    // The package name is the bundle id that the headers and conversion events carry.
    return context.getPackageName();
  }

  /**
   * Returns the application version for use in API headers.
   *
   * @param context
   * @return
   */
  public static String getApplicationVersion(Context context) {
    final PackageManager packageManager = context.getPackageManager();
    // Stays null when the package lookup fails.
    String applicationVersion = null;

    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      applicationVersion = packageInfo.versionName;
    } catch (final PackageManager.NameNotFoundException e) {
      OffersLog.e(UuidUtils.LOG_TAG, "Unable to get app version from package - " + e.getLocalizedMessage());
    }

    return applicationVersion;
  }

  /**
   * Determines whether the display is a "HI-resolution" display, i.e. one with a density of 2.0 (xhdpi).
   *
   * @param context
   * @return
   */
  public static Boolean isRetinaDisplay(Context context) {
    final float density = context.getResources().getDisplayMetrics().density;
    // Tolerance of 0.001 allows for float rounding, so only density 2.0 counts; 3.0 returns false.
    return ((Math.abs(density - 2.0f)) < 0.001f);
  }

  /**
   * Determines whether the device uses a tablet device layout, judged by its screen size in dips.
   *
   * @param context
   * @return
   */
  public static Boolean isRunningOnTabletDevice(Context context) {

    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    float density;

    density = metrics.density;
    // Sets a lower bound on density so a very small reported value cannot inflate the dip sizes.
    if (density < 0.5f)
      density = 0.5f;

    final float dpWidth = metrics.widthPixels / density;
    final float dpHeight = metrics.heightPixels / density;

    // Example: 800x1280 pixels at density 1.0 is 800x1280 dips, which is above 480x640, so it
    // counts as a tablet. Both comparisons are strict.
    return (dpWidth > dpHeight) ? ((dpWidth > MIN_TABLET_HEIGHT_DIPS) && (dpHeight > MIN_TABLET_WIDTH_DIPS)) : ((dpWidth > MIN_TABLET_WIDTH_DIPS) && (dpHeight > MIN_TABLET_HEIGHT_DIPS));
  }

  /**
   * Retrieves the current pixel scaling factor (display density) for the device.
   *
   * @param context
   * @return The contents scale factor of the screen so it can be adjusted to maintain same level of visual detail during the transition.
   */
  static public float contentScaleFactor(Context context) {
    // Android Retina displays are 2.0 (xhdpi)

    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    return metrics.density;

  }

  /**
   * Returns whether the device supports WebP format
   *
   * @param context
   * @return
   */
  static public boolean deviceSupportsWebP(Context context) {
    // Uses API 14 as the minimum level for WebP.
    return DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(14);
  }

  /**
   * Call this after a configuration change so that screenbounds measures the display again.
   */
  public static void clearCacheData() {
    if (ENABLE_CACHING) {
      cachedScreenBounds = null;
    }
  }
}
