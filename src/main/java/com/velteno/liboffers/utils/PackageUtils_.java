/*
 * Wraps PackageUtils so that each getInstance_ call returns a new instance holding the given
 * context, with no fields injected into the parent. rebind only replaces the held context.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class PackageUtils_
    extends PackageUtils
{


    private PackageUtils_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    /**
     * Requires the held context to be an Activity; any other Context makes the cast throw
     * ClassCastException.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity_ = ((Activity) context_);
        }
    }

    public static PackageUtils_ getInstance_(Context context) {
        return new PackageUtils_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private Context context_;

}
