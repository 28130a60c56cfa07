// Stand-in for the com.hjq.widget library, written for this app from its callers.
package com.hjq.widget.view

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that accepts only what its input type allows: with android:inputType number or phone,
 * digits only (typed or pasted).
 */
class RegexEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    init {
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        if (inputClass == InputType.TYPE_CLASS_NUMBER || inputClass == InputType.TYPE_CLASS_PHONE) {
            val regex = Regex("[0-9]*")
            // Runs before the android:maxLength filter TextView already holds, so the length counts digits only.
            filters = arrayOf(InputFilter { source, start, end, _, _, _ ->
                val part = source.subSequence(start, end)
                if (regex.matches(part)) null else part.filter { it in '0'..'9' }
            }) + filters
        }
    }
}
