/*
 * Runs the main screen: three fragments sit in a ViewPager and a RecyclerView of three menu items
 * acts as the bottom navigation. The same index, 0 to 2, ties a menu item to its page. launch puts
 * a fragment class in the intent, and onNewIntent turns that class into a page index through the
 * pager adapter. Every time the screen resumes, it requests voice credentials and app settings
 * through RequestViewModel flows and stores the results with the save helpers. Pressing back exits
 * the app only on a double press.
 */
package cn.zenmeno.zxbl.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.app.AppActivity
import cn.zenmeno.zxbl.app.AppFragment
import cn.zenmeno.zxbl.manager.ActivityManager
import cn.zenmeno.zxbl.other.DoubleClickHelper
import cn.zenmeno.zxbl.ui.adapter.NavigationAdapter
import cn.zenmeno.zxbl.ui.fragment.CreationFragment
import cn.zenmeno.zxbl.ui.fragment.HomeFragment
import cn.zenmeno.zxbl.ui.fragment.MineFragment
import cn.zenmeno.zxbl.uitls.UMBuriedPoint
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.help.saveALiData
import cn.zenmeno.zxbl.help.saveALiToken
import cn.zenmeno.zxbl.help.saveALiID
import cn.zenmeno.zxbl.help.saveCallAvatar
import cn.zenmeno.zxbl.help.saveCallNickname
import cn.zenmeno.zxbl.help.saveCallEnable
import cn.zenmeno.zxbl.help.saveCustomServiceUrl

import com.gyf.immersionbar.ImmersionBar
import com.hjq.base.FragmentPagerAdapter
import com.orhanobut.logger.Logger

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class HomeActivity : AppActivity(), NavigationAdapter.OnNavigationListener {

    companion object {

        private const val INTENT_KEY_IN_FRAGMENT_CLASS = "fragmentClass"
        private const val INTENT_KEY_IN_FRAGMENT_INDEX = "fragmentIndex"

        /**
         * JvmOverloads also gives Java callers a launch(context) overload that opens on
         * HomeFragment.
         */
        @JvmOverloads
        fun launch(
            context: Context,
            fragmentClass: Class<out AppFragment<*>> = HomeFragment::class.java
        ) {

            val intent = Intent(context, HomeActivity::class.java)
            intent.putExtra(INTENT_KEY_IN_FRAGMENT_CLASS, fragmentClass)
            if (context !is Activity) {
                // 如果这个 context 不是从 Activity 中获取的
                // 那么我们在启动 Activity 的时候就必须要” 给这个 Activity 创建一个新的任务栈“
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Both views are looked up once, on first access, and are nullable, so every use below goes
     * through a safe call.
     */
    private val viewPager: ViewPager? by lazy { findViewById(R.id.vp_home_pager) }
    private val navigationView: RecyclerView? by lazy { findViewById(R.id.rv_home_navigation) }

    private var navigationAdapter: NavigationAdapter? = null
    private var pagerAdapter: FragmentPagerAdapter<AppFragment<*>>? = null
    /**
     * Created directly with the activity, so each HomeActivity instance gets its own request
     * model.
     */
    private val requestViewModel = RequestViewModel()

    override fun getLayoutId(): Int = R.layout.home_activity

    override fun initView() {
        // The order of addItem calls fixes the positions 0 to 2, which must match the order of the
        // fragments added in initData.
        val navAdapter = NavigationAdapter(this)
        navAdapter.addItem(
            NavigationAdapter.MenuItem(
                navAdapter.getString(R.string.home_nav_index),
                ContextCompat.getDrawable(this, R.drawable.home_home_selector)
            )
        )
        navAdapter.addItem(
            NavigationAdapter.MenuItem(
                navAdapter.getString(R.string.home_nav_found),
                ContextCompat.getDrawable(this, R.drawable.home_found_selector)
            )
        )
        navAdapter.addItem(
            NavigationAdapter.MenuItem(
                navAdapter.getString(R.string.home_nav_me),
                ContextCompat.getDrawable(this, R.drawable.home_me_selector)
            )
        )
        navAdapter.setOnNavigationListener(this)
        navigationView?.adapter = navAdapter
        navigationAdapter = navAdapter
    }

    override fun initData() {
        //用户初始化激活统计
        val map: MutableMap<String, Any> = HashMap()
        map["action"] = "用户初始化激活"
        // Records the "activation" event each time initData runs.
        UMBuriedPoint.point(this, "activation", map)

        val pagerAdapter = FragmentPagerAdapter<AppFragment<*>>(this)
        // The adapter order gives HomeFragment index 0, CreationFragment 1 and MineFragment 2, the
        // only indices that switchFragment and onNavigationItemSelected act on.
        pagerAdapter.addFragment(HomeFragment.newInstance())
        pagerAdapter.addFragment(CreationFragment.newInstance())
        pagerAdapter.addFragment(MineFragment.newInstance())
        viewPager?.adapter = pagerAdapter
        this.pagerAdapter = pagerAdapter
        // Runs the intent handling for the starting intent, which selects the page named by
        // launch. It must follow the assignment above, because onNewIntent does nothing while
        // pagerAdapter is null.
        onNewIntent(intent)
    }


    private fun getAppConfig() {
        // The empty catch ends the flow quietly on error, so a failed request stores nothing and
        // the earlier saved values stay.
        lifecycleScope.launch {
            //发送一个flow
            requestViewModel.appConfig()
                //flow启动时 不发射数据
                .onStart { }
                //flow完成时 不发射数据
                .onCompletion { }
                //flow发生异常时中止收集
                .catch { }
                //收集数据
                .collect {
                    Logger.d("保存初始config===》${it.data}")
                    //头像
                    saveCallAvatar(it.data?.call_avatar.toString())
                    //昵称
                    saveCallNickname(it.data?.call_nickname.toString())
                    //是否可拨打电话，没有配置时视为不可拨打
                    saveCallEnable(it.data?.is_call_enable == true)
                    //客服地址
                    saveCustomServiceUrl(it.data?.custom_service_url.toString())

                }
        }
    }


    /**
     * Both requests run again on every resume, so the stored token and settings are refreshed each
     * time the user returns to this screen.
     */
    override fun onResume() {
        super.onResume()
        //获取阿里云token
        getAiToken()
        //获取app配置参数
        getAppConfig()
    }

    private fun getAiToken() {
        lifecycleScope.launch {
            //发送一个flow
            requestViewModel.authAliVoice()
                //flow启动时 不发射数据
                .onStart { }
                //flow完成时 不发射数据
                .onCompletion { }
                //flow发生异常时中止收集
                .catch { }
                //收集数据
                .collect {
                    //ali过期时间
                    saveALiData(it.data?.token?.ExpireTime.toString())
                    //ali token
                    saveALiToken(it.data?.token?.Id.toString())
                    //ali ID
                    saveALiID(it.data?.app_id.toString())
                }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        pagerAdapter?.let {
            // The class stored by launch is mapped to its page position by the pager adapter, and
            // the result goes to switchFragment.
            switchFragment(it.getFragmentIndex(getSerializable(INTENT_KEY_IN_FRAGMENT_CLASS) as Class<*>?))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (viewPager != null) {
            // Saves the visible page so that onRestoreInstanceState can bring the same tab back
            // after the activity is recreated.
            outState.putInt(INTENT_KEY_IN_FRAGMENT_INDEX, viewPager!!.currentItem)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Bundle.getInt returns 0 when the key is absent, so a missing value selects the first
        // tab.
        switchFragment(savedInstanceState.getInt(INTENT_KEY_IN_FRAGMENT_INDEX))
    }

    /**
     * Moves both the pager and the navigation highlight, so the two stay in step. Index -1 returns
     * at once, and any value outside 0 to 2 matches no branch, so the current page stays.
     */
    private fun switchFragment(fragmentIndex: Int) {
        when (fragmentIndex) {
            -1 -> {
                return
            }
            0, 1, 2 -> {
                viewPager?.currentItem = fragmentIndex
                navigationAdapter?.setSelectedPosition(fragmentIndex)
            }
        }
    }

    /**
     * Handles taps on the navigation list. Only the pager is moved here; the method returns true
     * for the three known positions and false for any other.
     */
    override fun onNavigationItemSelected(position: Int): Boolean {
        return when (position) {
            0, 1, 2 -> {
                viewPager?.currentItem = position
                true
            }
            else -> {
                false
            }
        }
    }

    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig() // 指定导航栏背景颜色
            .navigationBarColor(R.color.white)
    }

    override fun onBackPressed() {
        // On the first press it only shows the exit hint. Exit goes ahead only when
        // DoubleClickHelper reports a second press in time.
        if (!DoubleClickHelper.isOnDoubleClick) {
            toast(R.string.home_exit_hint)
            return
        }

        // 将当前任务栈移到后台
        moveTaskToBack(false)
        // Activities are finished 300 ms after the task moves to the background, so the shutdown
        // is not seen on screen.
        postDelayed({
            ActivityManager.getInstance().finishAllActivities()
        }, 300)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the adapters and the navigation listener so that they no longer hold references
        // to this destroyed activity.
        viewPager?.adapter = null
        navigationView?.adapter = null
        navigationAdapter?.setOnNavigationListener(null)
    }
}
