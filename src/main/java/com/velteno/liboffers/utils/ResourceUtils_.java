/*
 * Creates a new ResourceUtils on each getInstance_ call and copies the given context into the
 * parent's context field.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class ResourceUtils_
    extends ResourceUtils
{


    private ResourceUtils_(Context context) {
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
            Activity activity_ = ((Activity) context_);
        }
        // This must run before readRawResourceAsString, which dereferences context to open raw
        // resources. rebind re-runs it, so later reads go through the new context.
        context = context_;
    }

    public static ResourceUtils_ getInstance_(Context context) {
        return new ResourceUtils_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private Context context_;

}
