// Stand-in for the com.hjq.bar TitleBar library, written for this app from its callers.
package com.hjq.bar

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A title bar: a back button on the left, the title in the middle, an optional right button.
 * XML: android:title = title; android:text = left text (absent: "返回", empty: no left button);
 * android:summary = right text (absent: no right button).
 */
class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val leftView = newText(Gravity.START or Gravity.CENTER_VERTICAL, 15f)
    private val titleView = newText(Gravity.CENTER, 17f)
    private val rightView = newText(Gravity.END or Gravity.CENTER_VERTICAL, 15f)

    private var listener: OnTitleBarListener? = null

    init {
        minimumHeight = dp(48)
        titleView.typeface = Typeface.DEFAULT_BOLD
        titleView.isSingleLine = true
        // Ascending attribute ids, as obtainStyledAttributes needs.
        val array = context.obtainStyledAttributes(attrs,
            intArrayOf(android.R.attr.text, android.R.attr.title, android.R.attr.summary), defStyleAttr, 0)
        titleView.text = array.getText(1)
        setButton(leftView, if (array.hasValueOrEmpty(0)) array.getText(0) else "返回")
        setButton(rightView, array.getText(2))
        array.recycle()
        leftView.setOnClickListener { listener?.onLeftClick(it) }
        rightView.setOnClickListener { listener?.onRightClick(it) }
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setOnTitleBarListener(listener: OnTitleBarListener?) {
        this.listener = listener
    }

    private fun setButton(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun newText(gravity: Int, sp: Float): TextView {
        val view = TextView(context)
        view.gravity = Gravity.CENTER
        view.setTextColor(Color.BLACK)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        view.setPadding(dp(12), 0, dp(12), 0)
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity))
        return view
    }

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
