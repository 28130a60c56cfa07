/*
 * Screen that lets the user choose a count from 1 to 99, shows the price for that count and a
 * banner, then opens a payment dialog. When the data is set up, the banner is styled and two
 * requests start: one for member info and one for the price at the starting count of 1. Each
 * subtract or add click changes `number`, writes it to `tvCrateNumber` and asks for the price
 * again. The pay button reads the count back from that text. The activity closes once the dialog
 * reports a selection.
 */
package cn.zenmeno.zxbl.ui.activity

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.SingleClick
import cn.zenmeno.zxbl.app.AppActivity
import cn.zenmeno.zxbl.other.DataBean
import cn.zenmeno.zxbl.ui.adapter.BannerAdapter
import cn.zenmeno.zxbl.ui.dialog.PayModeDialog
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import com.hjq.base.BaseDialog
import com.hjq.toast.ToastUtils
import com.youth.banner.Banner
import com.youth.banner.util.BannerUtils
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class AddDigitalPeopleActivity : AppActivity() {
    /**
     * Created with its constructor; both flows below come from this one instance.
     */
    private val requestViewModel : RequestViewModel = RequestViewModel()

    private val ivSubtract : ImageView? by lazy { findViewById(R.id.iv_subtract) }
    private val ivAdd : ImageView? by lazy { findViewById(R.id.iv_add) }
    private val tvCrateNumber : TextView? by lazy { findViewById(R.id.tv_crate_number) }
    private val tvMemberPrice : TextView? by lazy { findViewById(R.id.tv_member_price) }
    private val bnBanner : Banner<DataBean, BannerAdapter>? by lazy { findViewById(R.id.bnr_page) }
    private val btnPay : Button? by lazy { findViewById(R.id.btn_pay) }
    /**
     * Attached to the banner only when member info arrives, each time as a new adapter built from
     * the response's banner data.
     */
    private var bannerAdapter : BannerAdapter = BannerAdapter(null)
    /**
     * Selected count, kept within 1..99 by `onClick`; it must match `tvCrateNumber`'s text, which
     * the pay branch reads instead of this field.
     */
    private var number = 1

    override fun getLayoutId(): Int {
        return R.layout.add_digital_people_activity
    }

    override fun onResume() {
        super.onResume()
    }

    override fun initView() {
        setOnClickListener(ivSubtract,ivAdd,tvCrateNumber,btnPay)
    }

    override fun initData() {
        bnBanner?.apply {
            setIndicatorSelectedWidth(BannerUtils.dp2px(30f).toInt())
            setIndicatorHeight(BannerUtils.dp2px(30f).toInt())
            setBannerGalleryEffect(0, 0, 0)
        }

        getMemberInfoList()

        // Fetches the price for the starting count, so the price shows before any click.
        getMemberPrice(number)

    }
    @SingleClick(1000)
    override fun onClick(view: View) {
        super.onClick(view)
        when {
            view === ivSubtract -> {
                // At 1 the count stays 1 and only a toast is shown; from 2 it drops to 1 and the
                // price is requested for 1.
                if (number > 1){
                    number -= 1
                    tvCrateNumber?.text = "$number"
                    getMemberPrice(number)
                }else{
                    ToastUtils.show("最低增加数量为1")
                }
            }
            view === ivAdd -> {
                if (number < 99){
                    number += 1
                    tvCrateNumber?.text = "$number"
                    getMemberPrice(number)
                }else{
                    ToastUtils.show("最大增加数量为99")
                }

            }
            view === btnPay -> {
                PayModeDialog.Builder(this)
                    .setModeType(2)
                    .setAddModeCount(tvCrateNumber?.text.toString().toInt())
                    .setListener(object : PayModeDialog.OnListener{
                        override fun onSelected(dialog: BaseDialog?) {
                            finish()
                        }
                    })
                    .show()
            }
        }
    }
    private fun getMemberInfoList() {
        // Runs in the activity's lifecycle scope, so collection stops when the activity is
        // destroyed.
        lifecycleScope.launch {
                requestViewModel.memberInfoList()
                    .onStart {  }
                    .onCompletion {  }
                    .catch {   }
                    .collect {
                        // Replaces the adapter with one built from the response's banner list,
                        // then attaches it to the banner.
                        bannerAdapter = BannerAdapter(DataBean.getIndexBanner(it.data?.banner))
                        bnBanner?.setAdapter(bannerAdapter)
                    }
        }
    }
    private fun getMemberPrice(number: Int) {
        lifecycleScope.launch {
                requestViewModel.memberCalc(number)
                    .onStart {   }
                    .onCompletion {  }
                    .catch {   }
                    .collect {
                        // A response without data sets the text to null, which clears the shown
                        // price.
                        tvMemberPrice?.text = it.data?.amount
                    }
        }
    }
}
