/*
 * Shows the user's profile and membership panel and handles the actions listed under it. Login,
 * membership and service values come from helper functions, and are read again on each onResume so
 * the panel keeps up after other screens change them. initView wires the clicks, creates the
 * WeChat API that sharing later reuses, runs the SDK check and fills the panel. onClick sends each
 * tap by comparing the tapped view with the lazily found fields: to another screen, a browser
 * page, a WeChat share, an update check run through requestViewModel, cache clearing, or logout.
 */
package cn.zenmeno.zxbl.ui.fragment

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.SingleClick
import cn.zenmeno.zxbl.app.TitleBarFragment
import cn.zenmeno.zxbl.config.Constant
import cn.zenmeno.zxbl.help.clearAll
import cn.zenmeno.zxbl.help.getCreateCount
import cn.zenmeno.zxbl.help.getCustomServiceUrl
import cn.zenmeno.zxbl.help.isMember
import cn.zenmeno.zxbl.help.getMemberExpiredData
import cn.zenmeno.zxbl.help.getMemberLevel
import cn.zenmeno.zxbl.help.getMemberLogo
import cn.zenmeno.zxbl.help.getUserAvatar
import cn.zenmeno.zxbl.help.getUserName
import cn.zenmeno.zxbl.help.getUserSn
import cn.zenmeno.zxbl.help.getUserToken
import cn.zenmeno.zxbl.manager.CacheDataManager
import cn.zenmeno.zxbl.ui.activity.AboutActivity
import cn.zenmeno.zxbl.ui.activity.AddDigitalPeopleActivity
import cn.zenmeno.zxbl.ui.activity.BrowserActivity
import cn.zenmeno.zxbl.ui.activity.HomeActivity
import cn.zenmeno.zxbl.ui.activity.PayPageActivity
import cn.zenmeno.zxbl.ui.activity.ProblemFeedbackActivity
import cn.zenmeno.zxbl.ui.activity.WxLoginActivity
import cn.zenmeno.zxbl.ui.dialog.UpdateDialog
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.viewmodel.getMsg
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.hjq.toast.ToastUtils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import java.net.URLEncoder

class MineFragment : TitleBarFragment<HomeActivity>() {

    companion object {
        /**
         * Takes no arguments, so every instance starts the same and reads its state from the
         * helpers.
         */
        fun newInstance(): MineFragment {
            return MineFragment()
        }
    }


    /*SDK实例*/
    private var api: IWXAPI? = null

    /**
     * Created along with the fragment and used only by the update check in onClick.
     */
    val requestViewModel = RequestViewModel()


    /**
     * Each lookup runs once, on first access, and is then cached. The fields are nullable, so an
     * id missing from the layout gives null and the ?. calls below skip it.
     */
    private val llAbout: View? by lazy { findViewById(R.id.ll_about) }
    private val llViewLogin: View? by lazy { findViewById(R.id.ll_view_login) }
    private val llLinkUs: View? by lazy { findViewById(R.id.ll_link_us) }
    private val llProblemFeedback: View? by lazy { findViewById(R.id.ll_problem_feedback) }
    private val llShare: View? by lazy { findViewById(R.id.ll_share) }

    private val llCheckUpdate: View? by lazy { findViewById(R.id.ll_check_update) }

    private val btnOpenVip: Button? by lazy { findViewById(R.id.btn_open_vip) }

    private val tvMemberTitle: TextView? by lazy { findViewById(R.id.tv_member_title) }

    private val tvAvailableCount: TextView? by lazy { findViewById(R.id.tv_available_count) }

    private val ivUserAvatar: ImageView? by lazy { findViewById(R.id.iv_user_avatar) }

    private val ivMemberIcon: ImageView? by lazy { findViewById(R.id.iv_member_icon) }

    private val tvUserNickName: TextView? by lazy { findViewById(R.id.tv_user_nick_name) }

    private val llClearCache: View? by lazy { findViewById(R.id.ll_clear_cache) }

    private val llVipInfo: View? by lazy { findViewById(R.id.ll_vip_info) }

    private val llExitLogin: View? by lazy { findViewById(R.id.ll_exit_login) }


    private val tvCacheSize: TextView? by lazy { findViewById(R.id.tv_cache_size) }
    private val tvVipExpirationTime: TextView? by lazy { findViewById(R.id.tv_vip_expiration_time) }

    private val btnAddCreate: Button? by lazy { findViewById(R.id.btn_add_create) }


    override fun initView() {
        // Only these views are routed to onClick. The panel's text views and images take no
        // clicks.
        setOnClickListener(llAbout, llViewLogin, llProblemFeedback, llLinkUs, llShare, btnOpenVip, llClearCache, btnAddCreate, llExitLogin,llCheckUpdate)
        regToWx()
        // The check's result decides whether a login tap goes through getLoginToken or opens
        // WxLoginActivity.
        sdkInit()
        // Fills the panel once at creation. onResume repeats this on every return to the fragment.
        getUserInfo()
    }

    /**
     * 注册到Wx
     */
    private fun regToWx() {
        // The last argument asks the SDK to check the app signature. Every later use of api goes
        // through ?., so a null api turns sharing into a no-op.
        api = WXAPIFactory.createWXAPI(context, Constant.APP_ID, true)
        // 注册到微信
        api?.registerApp(Constant.APP_ID)
    }

    /**
     * 分享到微信
     */
    private fun sendWxMsg() {
        // 文字消息体：应用名
        val textObject = WXTextObject()
        textObject.text = getString(R.string.app_name)

        // 设置消息体
        val msg = WXMediaMessage()
        msg.mediaObject = textObject
        msg.description = getString(R.string.app_name)

        // 构造一个Req
        val req = SendMessageToWX.Req()
        // The current time in milliseconds serves as a transaction id that tells one share request
        // from the next.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        // WXSceneSession sends the text into a chat, not to Moments or favorites.
        req.scene = SendMessageToWX.Req.WXSceneSession

        // 调用api接口发送数据到微信
        api?.sendReq(req)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes after returning from login, payment or any other screen that changes the
        // stored user values.
        getUserInfo()
        // The size label is recomputed each time, since the cache can grow while the fragment is
        // paused.
        tvCacheSize?.text = CacheDataManager.getTotalCacheSize(requireContext())
    }

    /**
     * 获取用户信息
     */
    private fun getUserInfo() {
        // The user counts as logged in only when the token is non-null and non-empty.
        if (getUserToken() != null && getUserToken() != "") {
            // The !! throws if iv_user_avatar is missing from the layout. The avatar is
            // center-cropped, then cut to a circle.
            Glide.with(this).load(getUserAvatar())
                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                .into(ivUserAvatar!!)

            tvUserNickName?.text = getUserName()

            // A null result from isMember() counts as not a member. A logged-in non-member's
            // membership views are not touched here.
            if (isMember() == true) {
                getMemberInfo()
            }

        } else {
            // The logged-out state resets every membership view to the "become a member" prompt
            // and shows the app icon.
            Glide.with(this).load(R.mipmap.launcher_ic)
                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                .into(ivUserAvatar!!)

            tvUserNickName?.text = "登录"

            btnOpenVip?.text = "立即开通"
            llVipInfo?.visibility = View.GONE
            btnOpenVip?.visibility = View.VISIBLE
            tvMemberTitle?.text = "成为会员 "
            tvAvailableCount?.text = "开启数字人聊天"
            Glide.with(this).load(R.drawable.vip_ic).into(ivMemberIcon!!)
        }

    }

    /**
     * Fills the member panel for levels 1 to 3. For any other level, only the count, the icon and
     * the text size change. Level 3 labels btnAddCreate "增加定制数量", and a tap on it opens
     * AddDigitalPeopleActivity. Levels 1 and 2 label it "升级套餐", and a tap opens PayPageActivity.
     */
    private fun getMemberInfo() {
        tvMemberTitle?.setTextSize(11f)
        tvAvailableCount?.text = "剩余定制伴侣${getCreateCount()} 个"
        // If the member logo fails to load, the default VIP icon is shown instead.
        Glide.with(this).load(getMemberLogo()).error(R.drawable.vip_ic).into(ivMemberIcon!!)
        when (getMemberLevel()) {
            1 -> {
                tvMemberTitle?.text = "已解锁1个数字人伴侣 "
                llVipInfo?.visibility = View.VISIBLE
                btnOpenVip?.visibility = View.GONE
                tvVipExpirationTime?.text = getMemberExpiredData()
                btnAddCreate?.text = "升级套餐"
            }

            2 -> {
                tvMemberTitle?.text = "已解锁全部个数字人伴侣 "
                llVipInfo?.visibility = View.VISIBLE
                btnOpenVip?.visibility = View.GONE
                tvVipExpirationTime?.text = getMemberExpiredData()
                btnAddCreate?.text = "升级套餐"
            }

            3 -> {
                tvMemberTitle?.text = "已解锁全部个数字人伴侣 "
                llVipInfo?.visibility = View.VISIBLE
                btnOpenVip?.visibility = View.GONE
                tvVipExpirationTime?.text = getMemberExpiredData()
                btnAddCreate?.text = "增加定制数量"
            }

        }

    }

    override fun getLayoutId(): Int {
        return R.layout.mine_fragment
    }

    override fun initData() {

    }


    /**
     * Views are matched by identity against the cached fields. A tap on a view not listed in when
     * does nothing.
     */
    @SingleClick
    override fun onClick(view: View) {
        when (view) {
            llAbout -> {
                startActivity(Intent(context, AboutActivity::class.java))
            }

            llLinkUs -> {
                // The custom service page opens only for a logged-in user. The openid and nickname
                // are encoded and appended with "&", so customServiceUrl must already contain a
                // query string.
                if (getCustomServiceUrl() != "" && getCustomServiceUrl() != null) {
                    if (getUserToken() != null && getUserToken() != "") {
                        BrowserActivity.start(
                            requireContext(),
                            "${getCustomServiceUrl()}&openid=${URLEncoder.encode(getUserSn().orEmpty(), "UTF-8")}&nickname=${URLEncoder.encode(getUserName().orEmpty(), "UTF-8")}",
                        )
                    }

                } else {
                    // With no custom service URL set, this fixed page opens even for logged-out
                    // users.
                    BrowserActivity.start(
                        requireContext(),
                        "https://chatbot.weixin.qq.com/webapp/YOUR_CHATBOT_ID?robotName=%E7%9F%A5%E5%BF%83%E4%BC%B4%E4%BE%A3",
                    )
                }


            }

            llProblemFeedback -> {
                startActivity(Intent(context, ProblemFeedbackActivity::class.java))
            }

            llShare -> {
                sendWxMsg()
            }

            llCheckUpdate -> {
                // lifecycleScope cancels the request if the fragment's lifecycle is destroyed
                // before it finishes.
                lifecycleScope.launch {
                    // The installed version is sent; a failed check shows its error.
                    val version = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName
                    // Because catch sits before collect, it handles errors from the request flow
                    // but not from the collect block. onStart and onCompletion do nothing.
                    requestViewModel.checkUpdateUrl(version).onStart {}.onCompletion {}.catch{ toast(it.getMsg()) }.collect {
                        // Only update_type 1 shows the dialog. Null data or any other value falls
                        // through to the "already up to date" toast.
                        if (it.data?.update_type == 1){
                            UpdateDialog.Builder(requireContext())
                                // 版本名
                                .setVersionName(it.data?.version.toString())
                                // 是否强制更新
                                .setForceUpdate(false)
                                // 更新日志
                                .setUpdateLog(it.data?.desc)
                                // 下载 url
                                .setDownloadUrl(it.data?.update_url)
                                .show()
                        }else{
                            ToastUtils.show("已经是最新版本啦！")
                        }

                    }
                }
            }

            llViewLogin -> {
                // A tap while a token is stored does nothing.
                if (getUserToken() == null) {
                    if (sdkAvailable) {
                        getLoginToken(200)
                    } else {
                        startActivity(Intent(requireContext(), WxLoginActivity::class.java))
                    }
                }
            }

            btnOpenVip -> {
                // Logged-out users get the same login path as llViewLogin. Logged-in users go to
                // the payment page.
                if (getUserToken() == null) {
                    if (sdkAvailable) {
                        getLoginToken(200)
                    } else {
                        startActivity(Intent(requireContext(), WxLoginActivity::class.java))
                    }
                } else {
                    startActivity(Intent(context, PayPageActivity::class.java))
                }
            }

            btnAddCreate -> {
                // Only level 3 may add more companions. Every other level, null included, is sent
                // to pay.
                if (getMemberLevel() != null && getMemberLevel() == 3) {
                    startActivity(Intent(context, AddDigitalPeopleActivity::class.java))
                } else {
                    startActivity(Intent(context, PayPageActivity::class.java))
                }
            }

            llClearCache -> {
                // Clears first, then recomputes, so the label shows the size left after clearing.
                CacheDataManager.clearAllCache(requireContext())
                ToastUtils.show("缓存清除成功！")
                tvCacheSize?.text = CacheDataManager.getTotalCacheSize(requireContext())
            }

            llExitLogin -> {
                // The panel is redrawn right away from the cleared values instead of waiting for
                // the next onResume.
                clearAll()
                getUserInfo()
            }
        }
    }

    /**
     * Returns the opposite of the superclass's setting.
     */
    override fun isStatusBarEnabled(): Boolean {
        // 使用沉浸式状态栏
        return !super.isStatusBarEnabled()
    }

}
