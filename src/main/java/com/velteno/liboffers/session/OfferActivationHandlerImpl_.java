/*
 * Subclass that sets the inherited context field from the Context given to getInstance_ or rebind.
 * Each getInstance_ call builds a new instance. findViewById casts the context to Activity, so it
 * works only when an Activity was supplied.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class OfferActivationHandlerImpl_ extends OfferActivationHandlerImpl {

	private Context context_;

	private OfferActivationHandlerImpl_(Context context) {
		context_ = context;
		init_();
	}

	public void afterSetContentView_() {
		if (!(context_ instanceof Activity)) {
			return;
		}
	}

	public View findViewById(int id) {
		Activity activity_ = (Activity) context_;
		return activity_.findViewById(id);
	}

	private void init_() {
		if (context_ instanceof Activity) {
			Activity activity = (Activity) context_;
		}
		context = context_;
	}

	public static OfferActivationHandlerImpl_ getInstance_(Context context) {
		return new OfferActivationHandlerImpl_(context);
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
