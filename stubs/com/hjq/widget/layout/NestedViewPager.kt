// Stand-in for the com.hjq.widget library, written for this app from its callers.
package com.hjq.widget.layout

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The ViewPager that pages the voice lists (a plain androidx ViewPager; no attributes of its own).
 */
class NestedViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs)
