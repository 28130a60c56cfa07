/*
 * Shows a membership purchase page with a plan list, a benefits list and a banner, all filled from
 * one memberInfoList response, and opens a payment dialog for the chosen plan. initView wires the
 * pay button and the row-tap handler, then initData sets up the banner and starts the request.
 * Each response refills both adapters, preselects the first plan into skuId and may show a
 * discount dialog whose answer sets mPreferentialFlag. onClick then reads skuId, the stored token
 * and sdkAvailable to choose between a login step and PayModeDialog.
 */
package cn.zenmeno.zxbl.ui.activity

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.app.AppActivity
import cn.zenmeno.zxbl.help.getMemberLevel
import cn.zenmeno.zxbl.help.getUserToken
import cn.zenmeno.zxbl.other.DataBean
import cn.zenmeno.zxbl.ui.adapter.BannerAdapter
import cn.zenmeno.zxbl.ui.adapter.SkuAdapter
import cn.zenmeno.zxbl.ui.adapter.VipEquityAdapter
import cn.zenmeno.zxbl.ui.dialog.PayModeDialog
import cn.zenmeno.zxbl.ui.dialog.PreferentialDialog
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hjq.base.BaseDialog
import com.hjq.toast.ToastUtils
import com.orhanobut.logger.Logger
import com.youth.banner.Banner
import com.youth.banner.util.BannerUtils
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class PayPageActivity : AppActivity() {

    /**
     * Set once the user answers the discount dialog with either button; while it is true, later
     * responses no longer show the dialog.
     */
    private var mFlag: Boolean = false
    /**
     * True only after the user accepts the discount; it is passed to PayModeDialog through
     * setUseCoupon and stays false if the dialog never appears or is declined.
     */
    private var mPreferentialFlag: Boolean = false

    private val requestViewModel = RequestViewModel()
    private val rvVipItem: RecyclerView? by lazy { findViewById(R.id.rv_vip_list) }
    private val bnBanner: Banner<DataBean, BannerAdapter>? by lazy { findViewById(R.id.bnr_page) }
    private val rvVipEquity: RecyclerView? by lazy { findViewById(R.id.rv_vip_equity) }
    private val btnPay: Button by lazy { findViewById(R.id.btn_pay) }

    /**
     * Starts with null data; rows are added in getMemberInfoList, which also attaches this adapter
     * to rvVipItem.
     */
    private var adapter: SkuAdapter = SkuAdapter(null)
    private var bannerAdapter: BannerAdapter = BannerAdapter(null)
    private var vipEquityAdapter: VipEquityAdapter = VipEquityAdapter(null)
    /**
     * An empty string means no plan is chosen, and onClick checks for it before any login or
     * payment step. It is filled with the first member's id on load and with the tapped row's id
     * afterwards.
     */
    private var skuId: String = ""
    /**
     * The first initAdapter call highlights index 0 until the user taps a row.
     */
    private var currentPosition: Int = 0 //定义起始位置

    override fun getLayoutId(): Int {
        return R.layout.pay_page_activity
    }

    override fun initView() {
        setOnClickListener(btnPay)
        // The check's result later decides which login path onClick takes.
        sdkInit()
        rvVipEquity?.adapter = vipEquityAdapter
        // Each tap records the plan id and position, asks for every row to be redrawn, and
        // installs a highlight callback that compares positions with currentPosition. For example,
        // tapping row 2 sets currentPosition to 2, so row 2 gets the on background with red prices
        // and every other row turns white.
        adapter.setOnItemClickListener { _, _, position ->
            skuId = adapter.data[position].id
            currentPosition = position
            adapter.notifyDataSetChanged()
            adapter.setItemSelectedCallBack(object : SkuAdapter.ItemSelectedCallBack {
                override fun convert(holder: BaseViewHolder, position: Int) {
                    val llItemBg = holder.getView<View>(R.id.ll_item_bg)
                    val tvMemberPrice = holder.getView<TextView>(R.id.tv_member_price)
                    val tvMemberName = holder.getView<TextView>(R.id.tv_member_name)
                    val tvPrice = holder.getView<TextView>(R.id.tv_price)
                    val tvDuration = holder.getView<TextView>(R.id.tv_duration)
                    val tvMemberBottomTip = holder.getView<TextView>(R.id.tv_member_bottom_tip)
                    when (position) {
                        currentPosition -> {
                            llItemBg.setBackgroundResource(R.drawable.vip_item_on_bg)
                            tvMemberPrice.setTextColor(Color.RED)
                            tvPrice.setTextColor(Color.RED)
                            tvMemberBottomTip.setTextColor(Color.BLACK)
                            tvDuration.setTextColor(Color.RED)
                            tvMemberName.setTextColor(Color.BLACK)
                        }
                        else -> {
                            llItemBg.setBackgroundResource(R.drawable.vip_item_off_bg)
                            tvMemberPrice.setTextColor(Color.WHITE)
                            tvPrice.setTextColor(Color.WHITE)
                            tvMemberName.setTextColor(Color.WHITE)
                            tvDuration.setTextColor(Color.WHITE)
                            tvMemberBottomTip.setTextColor(Color.WHITE)
                        }
                    }
                }
            })
        }
        initAdapter(currentPosition);
    }

    /**
     * Replaces the adapter's highlight callback with one that compares each bound position with
     * the captured mPosition rather than with currentPosition. The highlight therefore stays on
     * that index until another callback is installed. Nothing here asks for a redraw, so onConfirm
     * calls notifyDataSetChanged after it.
     */
    private fun initAdapter(mPosition: Int) {
        adapter.setItemSelectedCallBack(object : SkuAdapter.ItemSelectedCallBack {
            override fun convert(holder: BaseViewHolder, position: Int) {
                val llItemBg = holder.getView<View>(R.id.ll_item_bg)
                val tvMemberPrice = holder.getView<TextView>(R.id.tv_member_price)
                val tvMemberName = holder.getView<TextView>(R.id.tv_member_name)
                val tvDuration = holder.getView<TextView>(R.id.tv_duration)
                val tvPrice = holder.getView<TextView>(R.id.tv_price)
                val tvMemberBottomTip = holder.getView<TextView>(R.id.tv_member_bottom_tip)
                // The selected row shows red price, price and duration text with a black name and
                // tip. Every other row uses the off background with all six texts in white.
                when (position) {
                    mPosition -> {
                        llItemBg.setBackgroundResource(R.drawable.vip_item_on_bg)
                        tvMemberPrice.setTextColor(Color.RED)
                        tvPrice.setTextColor(Color.RED)
                        tvDuration.setTextColor(Color.RED)
                        tvMemberBottomTip.setTextColor(Color.BLACK)
                        tvMemberName.setTextColor(Color.BLACK)
                    }
                    else -> {
                        llItemBg.setBackgroundResource(R.drawable.vip_item_off_bg)
                        tvMemberPrice.setTextColor(Color.WHITE)
                        tvPrice.setTextColor(Color.WHITE)
                        tvMemberName.setTextColor(Color.WHITE)
                        tvDuration.setTextColor(Color.WHITE)
                        tvMemberBottomTip.setTextColor(Color.WHITE)
                    }
                }
            }
        })
    }

    override fun initData() {
        // Converts 30 dp to pixels for both the indicator width and the indicator height; the
        // gallery effect is set with all-zero arguments.
        bnBanner?.setIndicatorSelectedWidth(BannerUtils.dp2px(30F).toInt())
        bnBanner?.setIndicatorHeight(BannerUtils.dp2px(30F).toInt())
        bnBanner?.setBannerGalleryEffect(0, 0, 0)
        getMemberInfoList()
    }


    /**
     * Collects the member info flow in lifecycleScope, so collection stops when the activity is
     * destroyed. Each emission replaces the list contents: both adapters are cleared and notified
     * before the new data is added, so a repeated emission does not duplicate rows.
     */
    private fun getMemberInfoList() {
        lifecycleScope.launch {
            requestViewModel.memberInfoList()
                .onStart {

                }
                .onCompletion {

                }.catch {

                }.collect {
                    adapter.data.clear()
                    vipEquityAdapter.data.clear()
                    adapter.notifyDataSetChanged()
                    vipEquityAdapter.notifyDataSetChanged()
                    adapter.addData(it.data!!.members)
                    vipEquityAdapter.addData(it.data!!.desc)
                    // A new BannerAdapter is built from the banner list on every emission and set
                    // on the banner, replacing the one created with the field.
                    bannerAdapter = BannerAdapter(DataBean.getIndexBanner(it.data?.banner))
                    bnBanner?.setAdapter(bannerAdapter)
                    // Preselects the first plan so the user can pay without tapping a row. With an
                    // empty list, skuId keeps its previous value, which is empty on the first
                    // load.
                    if (it.data!!.members.isNotEmpty()) {
                        skuId = it.data!!.members[0].id
                    }
                    val flag = it.data?.popup?.enable == true
                    // The discount dialog shows only when the server enables the popup and the
                    // user has not answered it yet; a null popup counts as disabled because of the
                    // == true comparison.
                    if (flag && !mFlag) {
                        PreferentialDialog.Builder(this@PayPageActivity)
                            .setMsg("${it.data?.popup?.msg}")
                            .setCancel("放弃优惠")
                            .setConfirm("使用优惠")
                            .setListener(object : PreferentialDialog.Builder.OnListener {
                                // Declining keeps the coupon off and marks the dialog as answered.
                                override fun onSelected(dialog: BaseDialog?) {
                                    mPreferentialFlag = false
                                    mFlag = true
                                }

                                // Accepting turns the coupon on, installs a callback fixed at row
                                // 0 and redraws, so the highlight moves to the first row.
                                override fun onConfirm(dialog: BaseDialog?) {
                                    mPreferentialFlag = true
                                    initAdapter(0)
                                    adapter.notifyDataSetChanged()
                                    mFlag = true
                                }
                            })
                            .show()
                    }
                    // The plan adapter is attached only inside collect, so the list stays
                    // unattached until the first emission arrives.
                    rvVipItem?.adapter = adapter
                }
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        if (view == btnPay) {
            // An empty skuId only shows a prompt to choose a plan and stops there.
            if (skuId == "") {
                ToastUtils.show("请选择会员规格")
            } else {
                // Without a stored token, the user goes to a login step instead of the payment
                // dialog: getLoginToken(200) when sdkAvailable is true, otherwise WxLoginActivity.
                if (getUserToken() == null) {
                    if (sdkAvailable) {
                        getLoginToken(200)
                    } else {
                        startActivity(Intent(this, WxLoginActivity::class.java))
                    }
                } else {
                    Logger.d(skuId)
                    // With a token, opens the payment dialog for skuId with the member level, the
                    // coupon choice and mode type 1; the dialog's onSelected callback closes this
                    // page.
                    PayModeDialog.Builder(this)
                        .setVipUnitId(skuId)
                        .setUserMemberLevel(getMemberLevel()!!)
                        .setUseCoupon(mPreferentialFlag)
                        .setModeType(1)
                        .setListener(object : PayModeDialog.OnListener {
                            override fun onSelected(dialog: BaseDialog?) {
                                finish()
                            }

                        })
                        .show()
                }
            }
        }
    }

}
