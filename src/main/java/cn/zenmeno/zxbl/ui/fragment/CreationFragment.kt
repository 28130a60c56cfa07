/*
 * Shows a creation screen made of a banner carousel, a paged list of the user's digital-person
 * items and a create button. Every onResume reloads the banner and user info, and sends the list
 * back to its first page. The emptyView helper holds the page counter: refresh resets it,
 * load-more advances it, and the list request checks whether the page is above one to decide
 * between appending and replacing. The create button picks a screen from the stored login token,
 * the remaining create count and the member level.
 */
package cn.zenmeno.zxbl.ui.fragment

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.SingleClick
import cn.zenmeno.zxbl.app.TitleBarFragment
import cn.zenmeno.zxbl.entity.DigitalManItemBen
import cn.zenmeno.zxbl.help.getCreateCount
import cn.zenmeno.zxbl.help.getMemberLevel
import cn.zenmeno.zxbl.help.saveUserLoginInfo
import cn.zenmeno.zxbl.help.getUserToken
import cn.zenmeno.zxbl.other.DataBean
import cn.zenmeno.zxbl.ui.activity.AddDigitalPeopleActivity
import cn.zenmeno.zxbl.ui.activity.CustomizedPageActivity
import cn.zenmeno.zxbl.ui.activity.HomeActivity
import cn.zenmeno.zxbl.ui.activity.PayPageActivity
import cn.zenmeno.zxbl.ui.activity.WorkDetailsActivity
import cn.zenmeno.zxbl.ui.activity.WxLoginActivity
import cn.zenmeno.zxbl.ui.adapter.BannerAdapter
import cn.zenmeno.zxbl.ui.adapter.UserTemplateAdapter
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.hjq.toast.ToastUtils
import com.orhanobut.logger.Logger
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.youth.banner.Banner
import com.youth.banner.util.BannerUtils
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class CreationFragment : TitleBarFragment<HomeActivity>() {
    companion object {
        fun newInstance(): CreationFragment {
            return CreationFragment()
        }
    }

    //ViewModel
    private val requestViewModel = RequestViewModel()

    //emptyView
    lateinit var emptyView: AdapterEmptyView

    //控件
    private val btnCreation by lazy { findViewById<Button>(R.id.btn_creation) }
    private val sfRefresh by lazy { findViewById<SmartRefreshLayout>(R.id.sf_refresh) }
    private val rvCrateList by lazy { findViewById<RecyclerView>(R.id.rv_crate_list) }
    /**
     * Created with no data and attached to the RecyclerView in initView; the list request replaces
     * or appends its items.
     */
    val adapter = UserTemplateAdapter(null)
    private val bnBanner by lazy { findViewById<Banner<DataBean, BannerAdapter>>(R.id.bnr_page) }

    override fun getLayoutId(): Int {
        return R.layout.creation_fragment
    }

    @SingleClick
    override fun onClick(view: View) {
        // The order of checks matters. With no token, the user is sent to login. With a token and
        // a count of exactly 0, a member level of 3 opens AddDigitalPeopleActivity, and any other
        // or null level opens PayPageActivity. For example, count 0 and level 2 leads to payment.
        if (view == btnCreation) {
            //判断是否登录用户信息
            if (getUserToken() == null) {
                //如果SDK可用的话先进行一键登录
                if (sdkAvailable) {
                    getLoginToken(200)
                }
                //SDK不可用进入微信登录界面
                else {
                    startActivity(Intent(context, WxLoginActivity::class.java))
                }
            } else {
                //判断是否有可创建次数
                if (getCreateCount() != null && getCreateCount() == 0) {
                    //判断是否充值会员
                    if (getMemberLevel() == null || getMemberLevel() != 3) {
                        //未开通会员，进入会员支付界面
                        startActivity(Intent(context, PayPageActivity::class.java))
                    } else {
                        //如果用户开通专属会员进入专属会员定制界面
                        startActivity(Intent(context, AddDigitalPeopleActivity::class.java))
                    }
                } else {
                    // Reached when the create count is null or non-zero, so an unknown count still
                    // lets the user customize.
                    CustomizedPageActivity.launch(requireContext())
                }
            }
        }
    }

    override fun initView() {
        //刷新监听
        sfRefresh?.setOnRefreshListener { refresh(it) }
        //加载更多监听
        sfRefresh?.setOnLoadMoreListener { loadMore(it) }
        //设置banner指示器及画廊效果
        bnBanner?.setIndicatorSelectedWidth(BannerUtils.dp2px(30f).toInt())
        bnBanner?.setIndicatorHeight(BannerUtils.dp2px(30f).toInt())
        bnBanner?.setBannerGalleryEffect(0, 0, 0)

        // emptyView is lateinit, and onResume, refresh and loadMore all read its page state, so it
        // must be assigned here before any of them run.
        emptyView = AdapterEmptyView.with(requireContext(), rvCrateList)

        //SDK可用性校验
        sdkInit()

        //点击事件
        adapter.setOnItemClickListener(OnItemClickListener { adapter, view, position->
            val data = adapter.data[position] as DigitalManItemBen
            //数字人创建状态为0时提示创建中
            if (data.status == 0){
                ToastUtils.show("专属数字人创建中!")
            }else{
                // Items that are not in status 0 open their details, and the clicked item is
                // passed along.
                WorkDetailsActivity.launch(requireContext(), adapter.data[position] as DigitalManItemBen)
            }
        })

        //将适配器与布局进行绑定
        rvCrateList?.adapter = adapter

        //全局监听
        setOnClickListener(btnCreation)
    }

    override fun initData() {

    }


    override fun onResume() {
        super.onResume()
        getIndexBannerList()
        getInfo()
        // The label is only rewritten when a count is stored, and it reads the count a second time
        // to build the text.
        getCreateCount()?.let {
            btnCreation?.text = "创建自己的数字人伴侣 （剩余：${getCreateCount()}  个）"
        }
        // Each return to the screen resets paging, so the first page replaces the whole list
        // instead of adding to it.
        getIndexInfoList(emptyView.resetPage())
    }

    //获取banner
    private fun getIndexBannerList() {
        lifecycleScope.launch {
            requestViewModel.indexBanner()
                .onStart {

                }
                .onCompletion {

                }
                .catch {
                }
                .collect {
                    // The raw banner field may be null and is handed to DataBean.getIndexBanner as
                    // it is; a new adapter replaces the old one on every resume.
                    val banners = BannerAdapter(DataBean.getIndexBanner(it.data?.banner))
                    bnBanner?.setAdapter(banners)
                }
        }
    }

    //刷新监听回调
    private fun refresh(refresh: RefreshLayout) {
        // The RefreshLayout argument is unused; the spinner is stopped by getIndexInfoList when
        // the response arrives.
        getIndexInfoList(emptyView.resetPage())
    }

    //加载更多监听回调
    private fun loadMore(refresh: RefreshLayout) {
        // nextPage moves the counter forward, and a failed request moves it back through
        // previousPage.
        getIndexInfoList(emptyView.nextPage())
    }

    //获取首页数字人列表
    private fun getIndexInfoList(page: Int) {
        lifecycleScope.launch {
            // maxSize is both the requested page size and the threshold later used to detect the
            // last page.
            requestViewModel.templateCreate(page, emptyView.maxSize)
                .onStart {
                }.onCompletion {
                }.catch {
                    // The spinners stop, and the failed page is asked for again on the next load.
                    if (emptyView.isPageGreaterOne()) emptyView.previousPage()
                    // Both spinners are stopped because either a refresh or a load-more may have
                    // started this request.
                    sfRefresh?.finishRefresh(false)
                    sfRefresh?.finishLoadMore(false)
                    val dataView = emptyView.getEmptyDataView("暂无内容", R.drawable.icon_empty)
                    dataView?.let {
                        adapter.setEmptyView(it)
                    }
                }
                .collect {
                    // A page above one means load-more, so items are appended and the refresh
                    // spinner is not touched.
                    if (emptyView.isPageGreaterOne()) {
                        it.data?.let { item ->
                            adapter.addData(item.lists )
                        }
                    } else {
                        adapter.setList(it.data?.lists )
                        sfRefresh?.finishRefresh()

                        // The "暂无数字人" placeholder is set only when the first page comes back null
                        // or empty.
                        if (it.data?.lists.isNullOrEmpty()) {
                            val dataView = emptyView.getEmptyDataView("暂无数字人", R.drawable.icon_empty)
                            dataView?.let { emptyInfo ->
                                adapter.setEmptyView(emptyInfo)
                            }
                        }
                    }
                    adapter.notifyDataSetChanged()

                    // A short page ends paging. For example, with maxSize 10, a page of 7 items,
                    // or a null list counted as 0, calls finishLoadMoreWithNoMoreData, while a
                    // page of 10 leaves load-more enabled.
                    if ((it.data?.lists?.size ?: 0) < emptyView.maxSize) {
                        sfRefresh?.finishLoadMoreWithNoMoreData()
                    } else {
                        sfRefresh?.finishLoadMore()
                    }
                }
        }
    }

    //获取数字人最新数据 数字人剩余创建数 用户信息及会员信息
    private fun getInfo() {
        lifecycleScope.launch {
            // Errors are swallowed by the empty catch, so a failed request leaves the stored user
            // info unchanged.
            requestViewModel.userInfo()
                .onStart {

                }
                .onCompletion {

                }
                .catch {

                }
                .collect {
                    Logger.d(it.data)
                    // The fetched user data is persisted through saveUserLoginInfo, and nothing
                    // else on this screen is updated from it.
                    saveUserLoginInfo(it.data)
                }

        }
    }


}
