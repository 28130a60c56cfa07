// Stand-in for the com.hjq.widget library, written for this app from its callers.
package com.hjq.widget.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * A password field: the text is masked; the eye icon at its end shows or hides it.
 */
class PasswordEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var visible = false

    init {
        setEndIcon(this, endIcon(this, android.R.drawable.ic_menu_view))
        updateInputType()
    }

    private fun updateInputType() {
        val selection = selectionEnd
        inputType = InputType.TYPE_CLASS_TEXT or
            if (visible) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
        setSelection(selection.coerceIn(0, text?.length ?: 0))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && isOnEndIcon(this, event)) {
            visible = !visible
            updateInputType()
            return true
        }
        return super.onTouchEvent(event)
    }
}
