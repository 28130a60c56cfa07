/*
 * Builds a three-tab voice picker. initView fills a pager adapter with three fragments, gives it
 * to the pager, and then binds the tab strip to that pager, so the pager has its adapter before
 * the tabs are bound.
 */
package cn.zenmeno.zxbl.ui.activity

import android.content.Context
import android.content.Intent

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.Log
import cn.zenmeno.zxbl.app.AppActivity
import cn.zenmeno.zxbl.app.AppFragment
import cn.zenmeno.zxbl.ui.fragment.ChildVoiceFragment
import cn.zenmeno.zxbl.ui.fragment.FemaleVoiceFragment
import cn.zenmeno.zxbl.ui.fragment.MaleVoiceFragment
import cn.zenmeno.zxbl.widget.SlidingTabLayout

import com.hjq.base.FragmentPagerAdapter
import com.hjq.widget.layout.NestedViewPager

class SelectVoiceActivity : AppActivity() {
    companion object {
        @Log
        fun launch(context: Context) {
            // No new-task flag is added here, so callers should pass an Activity context.
            context.startActivity(Intent(context, SelectVoiceActivity::class.java))
        }
    }

    /**
     * Lazy, so the lookup runs on first use in initView, after the layout is set.
     */
    private val tabLayout: SlidingTabLayout? by lazy {
        findViewById(R.id.tb_layout)
    }
    private val npPager: NestedViewPager? by lazy {
        findViewById(R.id.np_pager)
    }
    private var mPagerAdapter: FragmentPagerAdapter<AppFragment<*>?>? = null
    override fun getLayoutId(): Int {
        return R.layout.select_voice_activity
    }

    override fun initView() {
        mPagerAdapter = FragmentPagerAdapter(this)
        // Insertion order sets page order: index 0 is female, 1 male, 2 child, each shown with its
        // title.
        mPagerAdapter!!.addFragment(FemaleVoiceFragment.newInstance(), "女性")
        mPagerAdapter!!.addFragment(MaleVoiceFragment.newInstance(), "男性")
        mPagerAdapter!!.addFragment(ChildVoiceFragment.newInstance(), "小孩")
        npPager?.adapter = mPagerAdapter
        tabLayout?.setViewPager(npPager)
    }

    override fun initData() {
    }
}
