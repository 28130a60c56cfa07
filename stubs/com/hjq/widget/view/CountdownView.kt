// Stand-in for the com.hjq.widget library, written for this app from its callers.
package com.hjq.widget.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The "get code" button: [start] disables it and counts 60 seconds down in its text ("60 秒" ...),
 * then shows its own text (XML android:text) again and enables it.
 */
class CountdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), Runnable {

    private companion object {
        const val TOTAL_SECONDS = 60
    }

    private var idleText: CharSequence? = null
    private var secondsLeft = 0
    private var counting = false

    fun start() {
        if (counting) {
            return
        }
        counting = true
        idleText = text
        isEnabled = false
        secondsLeft = TOTAL_SECONDS
        run()
    }

    /** Shows the seconds left and ticks once a second until the countdown ends. */
    override fun run() {
        if (secondsLeft == 0) {
            stop()
            return
        }
        text = "$secondsLeft 秒"
        secondsLeft--
        postDelayed(this, 1000)
    }

    private fun stop() {
        removeCallbacks(this)
        counting = false
        secondsLeft = 0
        text = idleText
        isEnabled = true
    }

    override fun onDetachedFromWindow() {
        if (counting) {
            stop()
        }
        super.onDetachedFromWindow()
    }
}
