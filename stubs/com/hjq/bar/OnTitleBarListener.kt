// Stand-in for the com.hjq.bar TitleBar library, written for this app from its callers.
package com.hjq.bar

import android.view.View

/**
 * Taps on a [TitleBar]'s left (back) and right buttons.
 */
interface OnTitleBarListener {

    fun onLeftClick(view: View) {}

    fun onRightClick(view: View) {}
}
