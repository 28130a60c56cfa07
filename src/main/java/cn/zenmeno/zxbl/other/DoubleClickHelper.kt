/*
 * Keeps the last two click uptimes in one shared array; a click is a repeat when the previous one
 * falls within the window.
 */
package cn.zenmeno.zxbl.other

import android.os.SystemClock

/**
 * 说明：判断是否多次连续点击事件
 */
object DoubleClickHelper {
    // 用于记录最近两次点击的时间
    private val TIME_ARRAY = LongArray(2)
    val isOnDoubleClick: Boolean
        get() = isOnDoubleClick(1500)//两次点击间隔1500毫秒以内视为连续点击

    fun isOnDoubleClick(time: Int): Boolean {
        System.arraycopy(TIME_ARRAY, 1, TIME_ARRAY, 0, TIME_ARRAY.size - 1)
        TIME_ARRAY[TIME_ARRAY.size - 1] = SystemClock.uptimeMillis()
        // E.g. clicks at 1000 and 2200 ms with a 1500 ms window: 1000 >= 700, so true.
        return if (TIME_ARRAY[0] >= SystemClock.uptimeMillis() - time) {
            true
        } else {
            false
        }
    }
}
