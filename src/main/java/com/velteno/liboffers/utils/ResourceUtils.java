package com.velteno.liboffers.utils;

import android.content.Context;
import android.util.Log;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * <p/>
 * The class ResourceUtils provides utility methods to assist with the process of reading in raw resources efficiently.
 */
@EBean
public class ResourceUtils {

  /**
   * Injected with the bound context by ResourceUtils_.init_, so it must not be null before a read.
   */
  @SuppressWarnings("UnusedDeclaration")
  @RootContext
  Context context;

  /**
   * Reads in the requested raw resource as a UTF-8 string
   * @param resourceId
   * @return The resource decoded as a UTF-8 vanilla string.
   */
  public String readRawResourceAsString(int resourceId) {
    final InputStream is = context.getResources().openRawResource(resourceId);

    if (is == null)
      return null;

    BufferedInputStream buf = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try {
      buf = new BufferedInputStream(is);
      // Reads one byte at a time into memory. The whole resource is held as bytes before it is
      // decoded.
      for (int i = -1; (i = buf.read()) != -1; ) {
        baos.write(i);
      }
      return new String(baos.toByteArray(), "UTF-8");

    } catch (Throwable t) {
      Log.e(UuidUtils.LOG_TAG, "Unable to read raw resource " + resourceId, t);
      return null;
    } finally {
      // The close error is ignored so it cannot replace the result or the logged error.
      if (buf != null) {
        try {
          buf.close();
        } catch (Throwable ignore) {
        }
      }
    }
  }

}
