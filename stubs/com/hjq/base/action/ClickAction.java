// Stand-in for the com.hjq.base library (AndroidProject template), written for this app from its callers.
package com.hjq.base.action;

import android.view.View;

/**
 * Routes the clicks of the given views, or of the views found by id, to {@link #onClick}.
 */
public interface ClickAction extends View.OnClickListener {

    <V extends View> V findViewById(int id);

    default void setOnClickListener(int... ids) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    default void setOnClickListener(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }
}
