/*
 * Builds a new InjectedIntoBean on each getInstance_ call and fills its injectedBean field with a
 * new InjectedBean_ bound to the same context. rebind swaps the context and re-runs init_, which
 * replaces injectedBean with a new instance rather than rebinding the old one.
 */
package com.velteno.liboffers.test;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * This class is an entity which requires injection. It is employed to ensure that the injected objects are
 * de-allocated after use.
 */

public final class InjectedIntoBean_
    extends InjectedIntoBean
{


    private InjectedIntoBean_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
        ((InjectedBean_) injectedBean).afterSetContentView_();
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
        injectedBean = InjectedBean_.getInstance_(context_);
    }

    public static InjectedIntoBean_ getInstance_(Context context) {
        return new InjectedIntoBean_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private Context context_;

}
