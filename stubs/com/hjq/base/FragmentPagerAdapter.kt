// Stand-in for the com.hjq.base library (AndroidProject template), written for this app from its callers.
package com.hjq.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * A ViewPager adapter over a list of fragments (with optional tab titles); only the page on screen
 * is resumed.
 */
class FragmentPagerAdapter<F : Fragment?>(activity: FragmentActivity) :
    androidx.fragment.app.FragmentPagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<F>()
    private val titles = ArrayList<CharSequence?>()

    fun addFragment(fragment: F, title: CharSequence? = null) {
        fragments.add(fragment)
        titles.add(title)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment = fragments[position]!!

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = titles[position]

    /** The position of the first fragment of exactly this class, or -1. */
    fun getFragmentIndex(fragmentClass: Class<*>?): Int {
        if (fragmentClass == null) {
            return -1
        }
        return fragments.indexOfFirst { it?.javaClass == fragmentClass }
    }
}
