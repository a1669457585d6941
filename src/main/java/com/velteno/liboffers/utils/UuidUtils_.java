/*
 * Keeps one UuidUtils for the whole process, created on the first getInstance_ call with the
 * application context. That context is copied into the parent's field for advertising-id lookups.
 * The same instance is returned every time, so its cached uuid and idfa are shared by all callers.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class UuidUtils_
    extends UuidUtils
{


    private UuidUtils_(Context context) {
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
        context = context_;
    }

    public static UuidUtils_ getInstance_(Context context) {
        if (instance_ == null) {
            // Later calls ignore their Context argument, so only the first caller's application
            // context is stored.
            instance_ = new UuidUtils_(context.getApplicationContext());
        }
        return instance_;
    }

    public void rebind(Context context) {
    }

    private static UuidUtils_ instance_;
    private Context context_;

}
