/*
 * Subclass of AnalyticsPosterProxy that keeps the Context it was created with; getInstance_ builds
 * a new instance on every call, and findViewById works only when that context is an Activity,
 * since otherwise the cast throws ClassCastException.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class AnalyticsPosterProxy_
    extends AnalyticsPosterProxy
{

    private Context context_;

    private AnalyticsPosterProxy_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Does nothing beyond the Activity check, since the proxy has no injected fields to notify.
     */
    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
        return ;
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public static AnalyticsPosterProxy_ getInstance_(Context context) {
        return new AnalyticsPosterProxy_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
