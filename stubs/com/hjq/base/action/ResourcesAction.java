// Stand-in for the com.hjq.base library (AndroidProject template), written for this app from its callers.
package com.hjq.base.action;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

/**
 * Resource look-ups through {@link #getContext()}.
 */
public interface ResourcesAction {

    Context getContext();

    default Resources getResources() {
        return getContext().getResources();
    }

    default String getString(int id) {
        return getContext().getString(id);
    }

    default int getColor(int id) {
        return ContextCompat.getColor(getContext(), id);
    }
}
