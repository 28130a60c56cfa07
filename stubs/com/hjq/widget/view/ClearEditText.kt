// Stand-in for the com.hjq.widget library, written for this app from its callers.
package com.hjq.widget.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

/**
 * An EditText with a clear (x) icon at its end while it has focus and text; tapping it empties the field.
 */
class ClearEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private val clearIcon: Drawable = endIcon(this, android.R.drawable.ic_menu_close_clear_cancel)

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updateIcon()
        })
        setOnFocusChangeListener { _, _ -> updateIcon() }
    }

    private fun updateIcon() {
        setEndIcon(this, if (hasFocus() && !text.isNullOrEmpty()) clearIcon else null)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && isOnEndIcon(this, event)) {
            setText("")
            return true
        }
        return super.onTouchEvent(event)
    }
}

/** A framework drawable sized to the text, for the end of an EditText. */
internal fun endIcon(view: EditText, id: Int): Drawable {
    val icon = ContextCompat.getDrawable(view.context, id)!!.mutate()
    val size = (view.textSize * 1.5f).toInt()
    icon.setBounds(0, 0, size, size)
    return icon
}

internal fun setEndIcon(view: EditText, icon: Drawable?) {
    val icons = view.compoundDrawablesRelative
    view.setCompoundDrawablesRelative(icons[0], icons[1], icon, icons[3])
}

/** Whether a touch falls on the end icon of the EditText. */
internal fun isOnEndIcon(view: EditText, event: MotionEvent): Boolean {
    val icon = view.compoundDrawablesRelative[2] ?: return false
    val width = icon.bounds.width() + view.compoundDrawablePadding + view.paddingEnd
    return if (view.layoutDirection == EditText.LAYOUT_DIRECTION_RTL) event.x <= width else event.x >= view.width - width
}
