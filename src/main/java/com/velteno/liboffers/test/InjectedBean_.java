package com.velteno.liboffers.test;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * This class is a test bean which is injected by InjectedIntoBean in order that the memory management of Android Annotations (and them nulling out injected fields) can be tested.
 */

public final class InjectedBean_
    extends InjectedBean
{


    /**
     * Each call to getInstance_ builds a new, unshared instance bound to the given context.
     */
    private InjectedBean_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    /**
     * Valid only when the bound context is an Activity; any other context fails the cast.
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

    public static InjectedBean_ getInstance_(Context context) {
        return new InjectedBean_(context);
    }

    /**
     * Replaces the context and runs init_ again so the bean picks up the new one.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private Context context_;

}
