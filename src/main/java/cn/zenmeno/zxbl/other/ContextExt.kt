package cn.zenmeno.zxbl.other

import android.content.Context

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * 按资源 id 取颜色值
 */
@ColorInt
fun Context.getColors(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)
