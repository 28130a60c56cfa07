// Stand-in for the com.hjq.base library (AndroidProject template), written for this app from its callers.
package com.hjq.base.action;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Gives the Context (and the Activity behind it) of an activity, dialog builder, popup builder or
 * adapter. Declared in Java so Kotlin callers may write both {@code context} and {@code getContext()}.
 */
public interface ActivityAction {

    Context getContext();

    default Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
