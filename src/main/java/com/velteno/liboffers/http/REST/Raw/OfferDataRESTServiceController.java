package com.velteno.liboffers.http.REST.Raw;

import android.util.Log;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.model.OfferDataContainer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Provides interface for the offer data downloading.
 */
public class OfferDataRESTServiceController implements OfferDataRESTService {
	private static 	final	String					LOG_TAG = "OfferDataRESTServiceController";

	private	String					baseURL;

	/**
	 * Must be called before any service method i.e. downloadOfferData.
	 * 
	 * @param targetURL String with target URL.
	 */
	@Override
	public void initialiseWithURL (String targetURL) {
		baseURL = targetURL;
	}

	/**
	 * Download the offer data from the specified URL.
	 * 
	 * @param crystalUName String with UName.
	 * @param crystalUserID String with userID.
	 * @param crystalBundleID String with bundleID.
	 * @param crystalCountryCode String with country Code.
	 * @param crystalScreenSIze String with screen size
	 * @param crystalSDK String with SDK.
	 * @param crystalStoreType String with type of store.
	 * @throws IllegalStateException if response can not be created from downloaded data.
	 */
	@Override
	public OfferDataContainer downloadOfferData(String crystalUName, String crystalUserID, String crystalBundleID, String crystalCountryCode, String crystalScreenSIze, String crystalSDK, String crystalStoreType) {
		String	jsonDataString = null;
		URL 	url;
		// The path is appended as is, so baseURL should carry no trailing slash. If it was never
		// set, the URL begins with "null" and creation fails, which the outer catch turns into
		// IllegalStateException.
		final String targetURL = baseURL + "/offers/offersfeed";

		try {
			url = new URL(targetURL);

			final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try {
				// Add required headers before sending GET request
				urlConnection.setRequestProperty("x-crystal-uname", crystalUName);
				urlConnection.setRequestProperty("x-crystal-userid", crystalUserID);
				urlConnection.setRequestProperty("x-crystal-bundleid", crystalBundleID);
				if (crystalCountryCode != null) {
					urlConnection.setRequestProperty("x-crystal-countrycode", crystalCountryCode);
				}
				urlConnection.setRequestProperty("x-crystal-screensize", crystalScreenSIze);
				urlConnection.setRequestProperty("x-crystal-sdk", crystalSDK);
				urlConnection.setRequestProperty("x-crystal-storetype", crystalStoreType);

				Log.d (LOG_TAG, "Requesting offer data");

				// Read the response
				final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				jsonDataString = readStream(in);

				Log.d (LOG_TAG, jsonDataString);

			} catch (Throwable t) {
				Log.e (LOG_TAG, "Error with accessing " + targetURL);
				t.printStackTrace();
			} finally {
				// Runs after both success and failure, so the connection is always released before
				// the JSON is parsed.
				urlConnection.disconnect();
			}

		} catch (Throwable t) {
			Log.e (LOG_TAG, "Failed to download offer data");
			t.printStackTrace();

			throw new IllegalStateException("Failed to download offer data");
		}

		OfferDataContainer offerData = null;
		// A null string means the request failed above; only a string that was read is handed to
		// Jackson.
		if (jsonDataString != null) {
			try {
				ObjectMapper jsonMapper = new ObjectMapper();
				offerData = jsonMapper.readValue(jsonDataString, OfferDataContainer.class);
			} catch (Throwable t) {
				Log.e (LOG_TAG, "Failed to convert response JSON data");
				throw new IllegalStateException("Failed to convert response JSON data");
			}
		}

		return offerData;
	}

	/**
	 * helper method to read response data into a single string
	 * @param is InputStream instance
	 * @return String with the concatenated response lines
	 * @throws IOException	if reading fails
	 */
	private String readStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		// No charset is given, so the platform default decodes the body. The 1000 is the reader's
		// buffer size in characters, not a limit on the response.
		BufferedReader r = new BufferedReader(new InputStreamReader(is),1000);
		for (String line = r.readLine(); line != null; line =r.readLine()){
			// Line terminators are dropped, so "{\n\"a\":1\n}" becomes "{"a":1}". This is harmless
			// for JSON but alters any multi-line string values.
			sb.append(line);
		}
		is.close();
		return sb.toString();
	}
}
