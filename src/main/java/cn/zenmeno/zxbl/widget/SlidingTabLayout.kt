/*
 * Builds one text tab per ViewPager page and keeps tab styling and the indicator in step with the
 * pager. setViewPager creates the tabs and registers this view as a page listener. A tap sets the
 * pager's item; onPageSelected then restyles the tabs and records currentTab, and onDraw places
 * the indicator under that tab.
 */
package cn.zenmeno.zxbl.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import cn.zenmeno.zxbl.R

/**
 * 与 ViewPager 联动的标签栏：标签文字取自适配器的 getPageTitle，
 * 点击标签切换页面，选中的标签加粗变深色并在下方画主题色指示条
 */
class SlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener {

    private var viewPager: ViewPager? = null
    private var currentTab = 0

    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.primary)
    }
    private val indicatorWidth = dp(20f)
    private val indicatorHeight = dp(3f)

    init {
        orientation = HORIZONTAL
        // A LinearLayout skips onDraw by default, so without this the indicator would never be
        // drawn.
        setWillNotDraw(false)
    }

    fun setViewPager(pager: ViewPager?) {
        // Detaching from the old pager stops it from restyling tabs that no longer match it. A
        // null pager or adapter leaves no tabs and no listener.
        viewPager?.removeOnPageChangeListener(this)
        viewPager = pager
        removeAllViews()
        val adapter = pager?.adapter ?: return
        pager.addOnPageChangeListener(this)
        // The tabs reflect the adapter's count at this call, so later adapter changes need another
        // setViewPager call.
        for (i in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(i)
            tab.gravity = Gravity.CENTER
            tab.setOnClickListener { pager.currentItem = i }
            // Zero width with weight 1 splits the width equally: three tabs on 720 px are 240 px
            // each.
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        updateTabSelection(pager.currentItem)
    }

    private fun updateTabSelection(position: Int) {
        currentTab = position
        for (i in 0 until childCount) {
            val tab = getChildAt(i) as TextView
            val selected = i == position
            tab.isSelected = selected
            tab.setTextColor(ContextCompat.getColor(context, if (selected) R.color.text_main else R.color.text_sub))
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (selected) 17f else 15f)
            tab.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val tab = getChildAt(currentTab) ?: return
        // For a tab spanning 240 to 480 px the center is 360. At density 2 the 20 dp indicator
        // spans 340 to 380 px across the bottom 6 px.
        val centerX = (tab.left + tab.right) / 2f
        canvas.drawRect(
            centerX - indicatorWidth / 2, height - indicatorHeight,
            centerX + indicatorWidth / 2, height.toFloat(), indicatorPaint
        )
    }

    override fun onPageSelected(position: Int) {
        updateTabSelection(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    private fun dp(value: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
    }
}
