/*
 * Shows the home screen: a paged list of templates with pull-to-refresh and load-more, a banner,
 * and a muted video that can lead to a delayed invitation dialog. Every list request goes through
 * getIndexInfoList, which takes its page number from emptyView. For the first page its collector
 * replaces the list, and for later pages it appends, then it settles the refresh layout and stores
 * the call template and the proxied video URL. Those two fields are the state shared with the
 * video's prepared listener set in initView, which reads them five seconds later to build the
 * dialog. emptyView is set in initView, so initView has to run before initData, onResume and any
 * refresh use it.
 */
package cn.zenmeno.zxbl.ui.fragment

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.VideoView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.app.AppApplication
import cn.zenmeno.zxbl.app.TitleBarFragment
import cn.zenmeno.zxbl.entity.CallTemplateBen
import cn.zenmeno.zxbl.help.getCallAvatar
import cn.zenmeno.zxbl.help.getCallEnable
import cn.zenmeno.zxbl.help.getCallNickname
import cn.zenmeno.zxbl.help.getFirstMember
import cn.zenmeno.zxbl.help.getUserToken
import cn.zenmeno.zxbl.help.getVideoFlag
import cn.zenmeno.zxbl.help.saveFirstMember
import cn.zenmeno.zxbl.help.saveUserLoginInfo
import cn.zenmeno.zxbl.help.saveVideoFlag
import cn.zenmeno.zxbl.ui.activity.HomeActivity
import cn.zenmeno.zxbl.ui.activity.WorkDetailsActivity
import cn.zenmeno.zxbl.ui.activity.WxLoginActivity
import cn.zenmeno.zxbl.ui.adapter.BannerAdapter
import cn.zenmeno.zxbl.ui.adapter.TemplateAdapter
import cn.zenmeno.zxbl.ui.dialog.InvitationVideoDialog
import cn.zenmeno.zxbl.uitls.UMBuriedPoint
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.other.DataBean

import com.hjq.base.BaseDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.youth.banner.Banner
import com.youth.banner.util.BannerUtils

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class HomeFragment : TitleBarFragment<HomeActivity>() {
    private lateinit var emptyView: AdapterEmptyView
    private val requestViewModel = RequestViewModel()
    /**
     * Call template from the latest list response, read later by the invitation dialog, so it
     * holds whatever the most recent page returned.
     */
    private var mExtendData: CallTemplateBen? = null
    private val adapter = TemplateAdapter(null)

    /** Holds the delayed invitation, which is dropped when the fragment is destroyed. */
    private val handler = Handler()


    private val rvDataManList: RecyclerView? by lazy {
        findViewById(R.id.rv_data_man_list)
    }

    private val videoView: VideoView? by lazy {
        findViewById(R.id.video_view)
    }

    private val bnBanner: Banner<DataBean, BannerAdapter>? by lazy {
        findViewById(R.id.bnr_page)
    }

    /**
     * Starts empty rather than null and is replaced by each list response; both the collector and
     * the prepared listener check it against null before use.
     */
    private var proxyUrl: String? = ""

    private val sfRefresh: SmartRefreshLayout? by lazy {
        findViewById(R.id.sf_refresh)
    }

    override fun getLayoutId(): Int {
        return R.layout.home_fragment
    }


    override fun initView() {
        sfRefresh?.setOnRefreshListener { refresh(it) }
        sfRefresh?.setOnLoadMoreListener { loadMore(it) }
        emptyView = AdapterEmptyView.with(requireContext(), rvDataManList!!)
        sdkInit()

        bnBanner?.setIndicatorSelectedWidth(BannerUtils.dp2px(30f).toInt())
        bnBanner?.setIndicatorHeight(BannerUtils.dp2px(30f).toInt())
        bnBanner?.setBannerGalleryEffect(0,0,0)

        rvDataManList?.adapter = adapter
        // Without a token the user goes to login, through getLoginToken(200) when sdkAvailable is
        // true and otherwise through WxLoginActivity; with a token the tapped item opens in
        // WorkDetailsActivity.
        adapter.setOnItemClickListener { _, _, position ->
            if (getUserToken() == null) {
                if (sdkAvailable) {
                    getLoginToken(200)
                } else {
                    startActivity(Intent(context, WxLoginActivity::class.java))
                }
            } else {
                // The flag is cleared after every logged-in click, so the analytics point is sent
                // for the first such click only, unless the flag is saved as true again.
                if (getFirstMember() == true) {
                    val map = HashMap<String, Any>()
                    map["click_people_id"] = adapter.data[position].id
                    UMBuriedPoint.point(requireContext(), "click_people_id", map)
                }
                saveFirstMember(false)
                WorkDetailsActivity.launch(requireContext(), adapter.data[position])
            }

        }

        // Runs once the video is prepared and keeps it muted. The dialog is posted after 5000 ms
        // only if the invitation was never accepted, a URL exists and calls are enabled.
        videoView!!.setOnPreparedListener {
            it.setVolume(0f, 0f)
            if (getVideoFlag() != true && proxyUrl != null && getCallEnable() == true) {
                handler.postDelayed(Runnable {
                    InvitationVideoDialog.Builder(requireContext())
                        .setVideoInfo(mExtendData!!)
                        .setVideoUrl(proxyUrl!!)
                        .setVideoHeadUrl(getCallAvatar().toString())
                        .setVideoHeadName(getCallNickname().toString())
                        .setListener(object : InvitationVideoDialog.Builder.OnListener {
                            override fun onSelected(dialog: BaseDialog) {
                                // Saving the video flag stops later playback in getIndexInfoList
                                // and so stops later invitations too.
                                saveVideoFlag(true)
                                dialog?.dismiss()
                            }
                        }).show()
                }, 5000)
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Every return to the fragment reloads from the first page, so items added by load-more
        // are replaced.
        getIndexInfoList(emptyView.resetPage())
    }


    override fun initData() {
        getIndexInfoList(emptyView.currentPage())
        getIndexBannerList()
    }

    /**
     *SmartRefresh 刷新监听
     */
    private fun refresh(refresh: RefreshLayout) {
        getIndexInfoList(emptyView.resetPage())
    }

    /**
     *SmartRefresh 加载更多监听
     */
    private fun loadMore(refresh: RefreshLayout) {
        getIndexInfoList(emptyView.nextPage())
    }

    /**
     * Asks for one page of emptyView.maxSize items. For example, with maxSize 10 a page of 10
     * keeps load-more open, while a page of 7 ends it with no more data.
     */
    private fun getIndexInfoList(page: Int) {

        lifecycleScope.launch {
            requestViewModel.indexLists(page, emptyView.maxSize)
                .onStart {
                }
                .onCompletion {
                }.catch { e ->
                    // The spinners stop, and the failed page is asked for again on the next load.
                    if (emptyView.isPageGreaterOne()) emptyView.previousPage()
                    sfRefresh?.finishRefresh(false)
                    sfRefresh?.finishLoadMore(false)
                }.collect {
                    // Pages above one are appended; otherwise the list is replaced and the empty
                    // view is shown when nothing came back.
                    if (emptyView.isPageGreaterOne()) {
                        it.data?.let { it1 ->
                            adapter.addData(it1.lists)
                        }
                    } else {
                        adapter.setList(it.data?.lists)
                        sfRefresh?.finishRefresh()
                        if (it.data?.lists.isNullOrEmpty()) {
                            emptyView.getEmptyDataView("暂无数字人", R.drawable.ic_list_empty)?.let { empty ->
                                adapter.setEmptyView(empty)
                            }
                        }
                    }
                    val currCount = (it.data?.lists?.size) ?: 0
                    if (currCount < emptyView.maxSize)
                        sfRefresh?.finishLoadMoreWithNoMoreData()
                    else
                        sfRefresh?.finishLoadMore()

                    mExtendData= it.data?.extend?.call_template
                    // Each response rewrites the template and URL, load-more pages included; a
                    // response without call_template leaves mExtendData null.
                    proxyUrl=AppApplication.getProxy(requireContext()).getProxyUrl(it.data?.extend?.call_template?.video_first_url)
                    // Playback starts only while the invitation has not been accepted, and
                    // preparing the video then fires the listener from initView.
                    if (getVideoFlag()!=true && proxyUrl!=null){
                        videoView?.setVideoPath(proxyUrl)
                        videoView?.start()
                    }
                }
        }
    }

    private fun getIndexBannerList() {
        lifecycleScope.launch {
            requestViewModel.indexBanner()
                .onStart {
                }
                .onCompletion {
                }.catch { e ->
                }.collect {
                    // Each response replaces the whole banner adapter; failures are ignored, so
                    // the banner keeps what it showed.
                    bnBanner?.setAdapter(BannerAdapter(DataBean.getIndexBanner(it.data?.banner)))
                }
        }
    }

    private fun getInfo() {
        lifecycleScope.launch {
            requestViewModel.userInfo()
                .onStart {
                }
                .onCompletion {
                }.catch { e ->
                }.collect {
                    // Stores the returned user info; errors are swallowed by the empty catch.
                    saveUserLoginInfo(it.data)
                }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    companion object {

        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }
}
