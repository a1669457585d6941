package com.velteno.liboffers.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.api.Scope;

import java.util.Date;
import java.util.UUID;

/**
 * Generates UUIDs.
 */
@EBean(scope = Scope.Singleton)
public class UuidUtils {

  /**
   * The logging tag for all Offers Library logging
   */

  public static final String LOG_TAG = "Offers";

  /**
   * The number of milliseconds a generated UUID stays valid.
   */
  public static Long DEFAULT_UUID_CACHE_EXPIRATION_TIME_MILLIS = (1000L * 60 * 60 * 24 * 720);// 720 days

  /**
   * Injected by UuidUtils_ with the application context.
   */
  @SuppressWarnings("UnusedDeclaration")
  @RootContext
  Context context;

  @SuppressWarnings("FieldCanBeLocal")
  String uuid;
  @SuppressWarnings("FieldCanBeLocal")
  String idfa;

  /**
   * Returns the UUID of this instance, generating it on first use.
   *
   * @return the UUID as a string
   */
  public String generateUuid() {
    // Generated once per instance and held only in memory. As a singleton, it stays the same for
    // the life of the process.
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
    }
    return uuid;
  }

  /**
   * Returns the default date for a persisted UUID. A UUID with this "expiry date" or earlier should be deleted and regenerated before the next time it is
   * used.
   *
   * @return The default expiry date for a UUID.
   */
  public Date defaultUUIDExpiryDate() {
    Date date = new Date();
    // Adds 720 days, which is 62,208,000,000 ms. The Long field is unboxed here, so setting it to
    // null throws NullPointerException.
    date.setTime(date.getTime() + DEFAULT_UUID_CACHE_EXPIRATION_TIME_MILLIS);

    return date;
  }

  /**
   * Gets the device's advertiser id - used for demographic targeting on third-party ad networks.
   * <p/>
   * This should only be called as rarely as possible and the value should be re-used where possible.
   *
   * @return
   */
  public synchronized String advertisingIdentifier() {

    // Repeats the Play Services lookup on every call; the field only keeps the latest result.
    cacheAdvertisingIdentifier();

    return idfa;
  }

  /**
   * Retrieves the advertising identifier for the device and caches it; the cached value is null when it is unavailable or ad tracking is limited.
   * This should only be called as rarely as possible and the value should be re-used where possible.
   */
  public synchronized void cacheAdvertisingIdentifier() {
    // Cleared first so that a failed or limited lookup leaves null instead of an old id.
    idfa = null;

    AdvertisingIdClient.Info adInfo = null;

    try {
      // Blocking call, so it must not run on the main thread. Missing Play Services or any other
      // failure is logged and gives null.
      adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
    } catch (Throwable t) {
      Log.w(LOG_TAG, "Failed to obtain advertiser id from Google Play Services: " + t);
    }

    if (adInfo != null) {
      // When ad tracking is limited, the id is not stored.
      if (!adInfo.isLimitAdTrackingEnabled()) {
        idfa = adInfo.getId();
        Log.d(LOG_TAG, "Advertising id: " + idfa);
      } else {
        Log.d(LOG_TAG, "Advertising id disabled");
      }
    }
  }
}
