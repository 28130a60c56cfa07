/*
 * Draws a filled rounded rectangle with a triangular arrow on one side and an optional blurred
 * shadow, using a Builder it keeps by reference. getPadding reserves room for the shadow on every
 * side and for the arrow on its own side. draw insets the bounds by that same padding to get the
 * body, then adds the arrow outside the body. Builder.apply installs the drawable as a view's
 * background.
 */
package cn.zenmeno.zxbl.other

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View

/**
 * 带箭头的圆角背景：箭头画在 arrowOrientation 一边，沿该边按 arrowGravity 对齐，四周留出阴影
 */
class ArrowDrawable private constructor(private val builder: Builder) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun draw(canvas: Canvas) {
        val b = builder
        paint.color = b.backgroundColor
        if (b.shadowSize > 0) {
            // The blur radius is half of shadowSize with no offset, so the shadow spreads evenly
            // into the padding reserved around the body.
            paint.setShadowLayer(b.shadowSize / 2f, 0f, 0f, b.shadowColor)
        } else {
            paint.clearShadowLayer()
        }
        val padding = Rect()
        getPadding(padding)
        val body = RectF(
            bounds.left + padding.left.toFloat(), bounds.top + padding.top.toFloat(),
            bounds.right - padding.right.toFloat(), bounds.bottom - padding.bottom.toFloat()
        )
        path.reset()
        path.addRoundRect(body, b.radius, b.radius, Path.Direction.CW)

        val half = b.arrowWidth / 2f
        val height = b.arrowHeight.toFloat()
        // TOP and BOTTOM put the arrow on a horizontal edge; every other value puts it on a
        // vertical edge, on the right unless isLeft says left.
        when (b.arrowOrientation) {
            Gravity.TOP, Gravity.BOTTOM -> {
                val x = arrowCenter(body.left, body.right, half)
                val edge = if (b.arrowOrientation == Gravity.TOP) body.top else body.bottom
                val tip = if (b.arrowOrientation == Gravity.TOP) edge - height else edge + height
                path.moveTo(x - half, edge)
                path.lineTo(x, tip)
                path.lineTo(x + half, edge)
            }
            else -> {
                val y = arrowCenter(body.top, body.bottom, half)
                val left = isLeft()
                val edge = if (left) body.left else body.right
                val tip = if (left) edge - height else edge + height
                path.moveTo(edge, y - half)
                path.lineTo(tip, y)
                path.lineTo(edge, y + half)
            }
        }
        path.close()
        canvas.drawPath(path, paint)
    }

    /**
     * 箭头中心在所在边上的位置
     */
    private fun arrowCenter(start: Float, end: Float, half: Float): Float {
        // The margin keeps the arrow's base clear of the rounded corner. At density 2 the defaults
        // give radius 8 and half 12, so with START gravity on a body starting at x=10 the arrow's
        // centre is at 30 and its base starts at 18, where the corner ends.
        val margin = builder.radius + half
        return when (builder.arrowGravity) {
            // START and LEFT are different Gravity values, so both are listed; any other gravity,
            // including the default CENTER, centres the arrow on its edge.
            Gravity.START, Gravity.LEFT, Gravity.TOP -> start + margin
            Gravity.END, Gravity.RIGHT, Gravity.BOTTOM -> end - margin
            else -> (start + end) / 2
        }
    }

    private fun isLeft(): Boolean {
        return builder.arrowOrientation == Gravity.LEFT || builder.arrowOrientation == Gravity.START
    }

    /**
     * 内容区避开阴影，箭头一边再让出箭头高度；作为背景设置后即成为控件的内边距
     */
    override fun getPadding(padding: Rect): Boolean {
        val shadow = builder.shadowSize
        // For example, shadowSize 8 with a TOP arrow of height 12 gives padding of left 8, top 20,
        // right 8 and bottom 8.
        padding.set(shadow, shadow, shadow, shadow)
        when (builder.arrowOrientation) {
            Gravity.TOP -> padding.top += builder.arrowHeight
            Gravity.BOTTOM -> padding.bottom += builder.arrowHeight
            else -> if (isLeft()) padding.left += builder.arrowHeight else padding.right += builder.arrowHeight
        }
        return true
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * TRANSLUCENT because the corners, the area beside the arrow and the shadow leave pixels
     * uncovered or only partly covered.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Holds the settings that draw reads every time; the drawable keeps this object rather than a
     * copy, so setter calls made after apply show on its next draw.
     */
    class Builder(context: Context) {

        private val density = context.resources.displayMetrics

        internal var arrowOrientation = Gravity.TOP
        internal var arrowGravity = Gravity.CENTER
        /**
         * The defaults are converted from dp once, when the builder is created, using that
         * context's display metrics.
         */
        internal var arrowWidth = dp(12f)
        internal var arrowHeight = dp(6f)
        internal var radius = dp(4f).toFloat()
        internal var shadowSize = 0
        internal var shadowColor = Color.argb(0x33, 0, 0, 0)
        internal var backgroundColor = Color.WHITE

        fun setArrowOrientation(orientation: Int): Builder {
            arrowOrientation = orientation
            return this
        }

        fun setArrowGravity(gravity: Int): Builder {
            arrowGravity = gravity
            return this
        }

        fun setShadowSize(size: Int): Builder {
            shadowSize = size
            return this
        }

        fun setBackgroundColor(color: Int): Builder {
            backgroundColor = color
            return this
        }

        /**
         * 设为控件背景；阴影需要软件绘制
         */
        fun apply(view: View) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            view.background = ArrowDrawable(this)
        }

        /**
         * The pixel value is truncated: 6dp at density 2.75 is 16.5 and gives 16.
         */
        private fun dp(value: Float): Int {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, density).toInt()
        }
    }
}
