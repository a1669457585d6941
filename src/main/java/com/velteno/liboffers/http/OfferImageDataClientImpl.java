/*
 * Downloads an offer's image bytes and stores them on the offer. downloadImageDataForOffer tries
 * doDownloadImageDataForOffer twice at most, then posts downloadFinished to the main looper with
 * updateCache true. doDownloadImageDataForOffer checks the image URL, opens a URLConnection and
 * has readImageData collect the body, guided by Content-Length.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.os.Handler;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;

@EBean
public class OfferImageDataClientImpl implements OfferImageDataClient {

	// Used to post the result back on the main looper
	@RootContext
	Context context;

	@Background
	public void downloadImageDataForOffer(Offer offer,
			OfferImageDataClientResultHandler resultHandler) {

		boolean success = false;
		
		try {
			success = doDownloadImageDataForOffer(offer);
		}	
		catch (Throwable t) {
			OffersLog.e("Offers", "Error downloading image data for offer - " + t.getLocalizedMessage());
			t.printStackTrace();
		}
		
		// The second attempt follows either a false result or any throwable, so a missing or
		// malformed image URL fails twice.
		if (!success) {
			try {
				success = doDownloadImageDataForOffer(offer);
			}	
			catch (Throwable t) {
				OffersLog.e("Offers", "Error downloading image data for offer on retry - " + t.getLocalizedMessage());
				t.printStackTrace();
			}
		}
		
		try {
			OffersLog.d("Offers", "Informing handler of image download finished");
			// The anonymous Runnable can only capture effectively final locals, hence this copy of
			// success.
			final boolean finalSuccess = success;
			Handler mainHandler = new Handler(context.getMainLooper());
			Runnable myRunnable = new Runnable() {
			   @Override
			   public void run() {
			      // updateCache is always true on this path, so the handler stores freshly
			      // downloaded offers in its cache.
			      resultHandler.downloadFinished(finalSuccess, offer, true);
			   } 
			};
			mainHandler.post(myRunnable);
		}
		catch (Throwable t) {
			OffersLog.e("Offers", "Error occurred whilst calling downloadFinished - " + t.getLocalizedMessage());
			t.printStackTrace();
		}
	}
	
	private boolean doDownloadImageDataForOffer(Offer offer) throws IOException {
		if (offer == null) {
			throw new InvalidParameterException("Null offer");
		}
		
		if (offer.getImage() == null || offer.getImage().isEmpty()) {
			throw new InvalidParameterException("No image name (url) supplied");
		}

		URL url;
		try {
			url = new URL(offer.getImage());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new InvalidParameterException("Invalid URL in offer data " + offer.getImageName());
		}

		URLConnection ucon = url.openConnection();
		// getContentLength returns -1 when the length is unknown, which makes readImageData read
		// until end of stream.
		int contentLength = ucon.getContentLength();
		byte bytes[] = null;

		// Read all the image data into the InputStream
		DataInputStream dis = null;
		boolean success = false;
		try {
			dis = new DataInputStream(ucon.getInputStream());
			bytes = readImageData(dis, contentLength);
			success = true;
		}
		catch (IOException e) {
			// A read failure returns false and leaves the offer's bitmap data unchanged; failures
			// in openConnection propagate as IOException instead.
			OffersLog.e("Offers", "Error reading stream"); 
		}
		finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Throwable e) {
				}
			}
		}

		if (success) {
			offer.setBitmapData(bytes);		
		}

		return success;
	}

	/**
	 * Example: with expectedLength 20000 it reads 8192, 8192 and then 3616 bytes. If the stream
	 * ends sooner it throws EOFException. With -1 it reads until read returns -1, and with 0 it
	 * returns an empty array.
	 */
	private static byte[] readImageData(InputStream in, int expectedLength) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int remaining = expectedLength;
		while (expectedLength < 0 || remaining > 0) {
			int toRead = expectedLength < 0 ? buffer.length : Math.min(buffer.length, remaining);
			int n = in.read(buffer, 0, toRead);
			if (n < 0) {
				if (expectedLength >= 0) {
					throw new EOFException();
				}
				break;
			}
			out.write(buffer, 0, n);
			if (expectedLength >= 0) {
				remaining -= n;
			}
		}
		return out.toByteArray();
	}
}
