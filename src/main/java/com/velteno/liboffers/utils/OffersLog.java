package com.velteno.liboffers.utils;

import android.util.Log;

/**
 * A helper class providing logging functionality - enhances normal Android logging to provide options to manage build and log output.
 */
public class OffersLog {

  /**
   * Change false to true in debug runs to enable thread logging.
   */
  private static final boolean ENABLE_THREAD_LOGGING = false;

  private OffersLog() {
  }

  /**
   * Log a message at an "Information (i)" level of output to be used for all public API calls.
   *
   * @param tag
   * @param msg
   * @return
   */
  public static int publicAPI(String tag, String msg) {
    return Log.i(tag, msg);
  }

  /**
   * Log the message at "Verbose (V) level
   */
  public static int v(String tag, String msg) {
    // The two-argument verbose, debug, info and warning overloads pass enabled=false, so they
    // never write anything.
    return v(tag, msg, false, false);
  }

  /**
   * Log the message at "Verbose (V) level if enabled
   *
   * @param enabled - the message is logged if this is true
   */
  public static int v(String tag, String msg, boolean enabled) {
    return v(tag, msg, enabled, false);
  }

  /**
   * Log the message at "Verbose (V) level if enabled
   *
   * @param enabled - the message is logged if this is true
   * @param enableThreadLogging - the calling thread name is logged if this is true.
   */
  public static int v(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
    // Returns 0 when logging is disabled; otherwise returns the value from android.util.Log.
    int res = 0;

    if (enabled) {
      if (enableThreadLogging) {
        // Prefixes the message with the thread's string form, which includes its name.
        msg = Thread.currentThread().toString() + " " + msg;
      }
      res = Log.v(tag, msg);
    }

    return res;
  }

  /**
   * Log the message at "Debug (D) level
   */
  public static int d(String tag, String msg) {
    return d(tag, msg, false, false);
  }

  /**
   * Log the message at "Debug (D) level if enabled
   *
   * @param enabled - the message is logged if this is true
   */
  public static int d(String tag, String msg, boolean enabled) {
    return d(tag, msg, enabled, false);
  }

  /**
   * Log the message at "Debug (D) level if enabled
   *
   * @param enabled - the message is logged if this is true
   * @param enableThreadLogging - the calling thread name is logged if this is true.
   */
  public static int d(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
    int res = 0;

    if (enabled) {
      if (enableThreadLogging) {
        msg = Thread.currentThread().toString() + " " + msg;
      }
      res = Log.d(tag, msg);
    }

    return res;
  }

  /**
   * Log the message at "Information (I) level
   */
  public static int i(String tag, String msg, boolean enabled) {
    return i(tag, msg, enabled, false);
  }

  /**
   * Log the message at "Information (I) level
   */
  public static int i(String tag, String msg) {
    return i(tag, msg, false, false);
  }

  /**
   * Log the message at "Information (I) level if enabled
   *
   * @param enabled
   * @param enableThreadLogging
   */
  public static int i(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
    int res = 0;

    if (enabled) {
      if (enableThreadLogging) {
        msg = Thread.currentThread().toString() + " " + msg;
      }
      res = Log.i(tag, msg);
    }

    return res;
  }

  /**
   * Log the message at "Warning" (W) level
   */
  public static int w(String tag, String msg) {
    return w(tag, msg, false, false);
  }

  /**
   * Log the message at "Warning" (W) level if enabled
   * @param enabled - the message is logged if this is true
   */
  public static int w(String tag, String msg, boolean enabled) {
    return w(tag, msg, enabled, false);
  }

  /**
   * Log the message at "Warning" (W) level if enabled
   * @param enabled - the message is logged if this is true
   * @param enableThreadLogging - the calling thread name is logged if this is true.
   */
  public static int w(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
    int res = 0;

    if (enabled) {
      if (enableThreadLogging) {
        msg = Thread.currentThread().toString() + " " + msg;
      }
      res = Log.w(tag, msg);
    }

    return res;
  }

  /**
   * Log the message at "Error" (e) level.
   */
  public static int e(String tag, String msg) {
    // Unlike the other levels, the two-argument error overload logs by default.
    return e(tag, msg, true, false);
  }

  /**
   * Log the message at Error (e) level if enabled
   *
   * @param enabled
   * @return
   */

  public static int e(String tag, String msg, boolean enabled) {
    return e(tag, msg, enabled, false);
  }

  /**
   * Log the message at Error (e) level, if enabled, and include the calling threadName if enableThreadLogging.
   *
   *
   * @param enabled
   * @param enableThreadLogging
   * @return
   */
  public static int e(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
    int res = 0;

    if (enabled) {
      if (enableThreadLogging) {
        msg = Thread.currentThread().toString() + " " + msg;
      }
      res = Log.e(tag, msg);
    }

    return res;

  }
}
