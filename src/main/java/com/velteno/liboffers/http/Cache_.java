/*
 * Subclass that supplies the Cache context. getInstance_ builds a new instance on each call, and
 * init_ copies the given context into Cache.context, which every cache method needs. rebind swaps
 * the context later, and findViewById works only when the context is an Activity.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class Cache_
    extends Cache
{

    private Context context_;

    private Cache_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        context = context_;
    }

    public static Cache_ getInstance_(Context context) {
        return new Cache_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
