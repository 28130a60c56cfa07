// Stand-in written for this app: a loading indicator view, three dots that pulse while it is shown.
package com.wang.avi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

class AVLoadingIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF4A8F") }

    fun show() {
        visibility = VISIBLE
        invalidate()
    }

    fun hide() {
        visibility = GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((48 * density).toInt(), widthMeasureSpec),
            resolveSize((16 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val step = width / 3f
        val radius = minOf(step, height.toFloat()) / 3f
        // Each dot is brightest in turn, one third of a 900 ms cycle each.
        val active = (SystemClock.uptimeMillis() / 300 % 3).toInt()
        for (i in 0 until 3) {
            paint.alpha = if (i == active) 255 else 90
            canvas.drawCircle(step * i + step / 2, height / 2f, radius, paint)
        }
        if (isShown) postInvalidateDelayed(100)
    }
}
