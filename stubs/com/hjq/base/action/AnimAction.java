// Stand-in for the com.hjq.base library (AndroidProject template), written for this app from its callers.
package com.hjq.base.action;

/**
 * Window animation styles for dialogs and popups (framework styles, so no resources are needed).
 */
public interface AnimAction {

    /** Scales in and out from the centre. */
    int ANIM_SCALE = android.R.style.Animation_Dialog;
}
