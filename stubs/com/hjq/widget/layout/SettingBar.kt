// Stand-in for the com.hjq.widget library, written for this app from its callers.
package com.hjq.widget.layout

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A clickable settings row: the left text (XML android:text) and a "›" on the right.
 */
class SettingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val leftView = TextView(context)

    /** The left text. */
    val leftText: CharSequence
        get() = leftView.text

    init {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics).toInt()
        minimumHeight = padding * 3
        leftView.setTextColor(Color.BLACK)
        leftView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        leftView.setPadding(padding, 0, padding * 2, 0)
        leftView.gravity = Gravity.CENTER_VERTICAL
        val array = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text), defStyleAttr, 0)
        leftView.text = array.getText(0)
        array.recycle()
        addView(leftView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL))

        // The right side is only this fixed "›" text, unlike the library's SettingBar, which also
        // offers right text, icons and a divider line.
        val arrowView = TextView(context)
        arrowView.text = "›"
        arrowView.setTextColor(Color.GRAY)
        arrowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        arrowView.setPadding(padding, 0, padding, 0)
        addView(arrowView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        isClickable = true
    }

    fun setLeftText(text: CharSequence?): SettingBar {
        leftView.text = text
        return this
    }
}
