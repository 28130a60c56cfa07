/*
 * Lets the user pay by Alipay from a dialog and reports the result. The caller configures the
 * Builder with its chained setters before the user taps anything. Tapping the Alipay row runs
 * toPay, which requests an order from RequestViewModel (a membership purchase or add-on modules,
 * chosen by mode type), stores the returned order number in mOrderSn and hands the order info to
 * the Alipay SDK on a worker thread. The SDK result comes back through mHandler, which asks the
 * server whether the order is paid. That server answer, not the SDK status, picks the failure or
 * success path, the analytics events, the listener callback and dismissal, while mCanClick blocks
 * a second payment in the meantime.
 */
package cn.zenmeno.zxbl.ui.dialog

import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.SingleClick
import cn.zenmeno.zxbl.help.saveFirstMember
import cn.zenmeno.zxbl.uitls.UMBuriedPoint
import cn.zenmeno.zxbl.uitls.aliyun.AuthResult
import cn.zenmeno.zxbl.uitls.aliyun.PayResult
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.viewmodel.getMsg

import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.hjq.base.BaseDialog
import com.hjq.toast.ToastUtils
import com.orhanobut.logger.Logger

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

/**
 * Holds only the nested Builder and the OnListener callback and has no state of its own.
 */
class PayModeDialog {

    /**
     * Builds the dialog from the pay_mode_dialog layout and owns the whole order, pay and
     * verification flow; the Runnable, show and dismiss hooks it implements have empty bodies.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context), Runnable, BaseDialog.OnShowListener,
        BaseDialog.OnDismissListener {

        var listener: OnListener? = null

        /**
         * Each Builder has its own RequestViewModel, used for the order request and for the
         * paid-status query.
         */
        private val requestViewMode = RequestViewModel()
        private val closeView by lazy { findViewById<ImageView>(R.id.iv_pay_close) }
        private val llPayModeWechat by lazy { findViewById<View>(R.id.ll_pay_mode_wechat) }
        private val llPayModeAilPay by lazy { findViewById<View>(R.id.ll_pay_mode_ail_pay) }

        /**
         * Sent as the pay type in both order requests; only the Alipay row changes it, to "3",
         * before toPay runs.
         */
        private var mPayType = "2"
        /**
         * Selects the request in toPay: 1 buys a membership, 2 buys add-on modules, and any other
         * value sends no request.
         */
        private var mModeType = 0
        /**
         * Module count passed to memberAppend; it is read only in mode 2.
         */
        private var mModeCount = 0
        /**
         * Sku passed to memberPay; it is read only in mode 1.
         */
        private var mSku = ""
        /**
         * Membership level at payment time; on success, 0 leads to saveFirstMember(true) and any
         * other value adds an extra "up" analytics event.
         */
        var mLevel = 0
        /**
         * Coupon flag forwarded to memberPay only.
         */
        private var mCoupon = false
        /**
         * Order number from the latest order response; QueryPaymentResult sends it to payIsPaid,
         * and toPay sets it before the SDK is started, so it is in place when the result arrives.
         */
        var mOrderSn = ""

        //支付宝支付标记
        val SDK_PAY_FLAG = 1
        //支付宝授权标记
        private val SDK_AUTH_FLAG = 2

        /**
         * Guards toPay against starting a second order; toPay clears it, only the failure branches
         * of QueryPaymentResult set it back to true, and the success path dismisses the dialog
         * instead.
         */
        var mCanClick = true

        init {
            setContentView(R.layout.pay_mode_dialog)
            setCancelable(true)
            // Registers all three views with the base builder so that taps reach onClick below.
            setOnClickListener(closeView, llPayModeWechat, llPayModeAilPay)
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /**
         * Sku
         */
        fun setVipUnitId(text: String): Builder {
            this.mSku = text
            return this
        }

        /**
         * 会员等级
         */
        fun setUserMemberLevel(leve: Int): Builder {
            this.mLevel = leve
            return this
        }

        /**
         * 优惠券
         */
        fun setUseCoupon(flag: Boolean): Builder {
            this.mCoupon = flag
            return this
        }

        /**
         * 1:购买会员 2:附加模块
         */
        fun setModeType(mode: Int): Builder {
            this.mModeType = mode
            return this
        }

        /**
         * 模块数量
         */
        fun setAddModeCount(count: Int): Builder {
            this.mModeCount = count
            return this
        }

        @SingleClick(1000)
        override fun onClick(view: View) {

            when (view) {
                closeView -> {
                    dismiss()
                }
                llPayModeWechat -> {
                    ToastUtils.show("微信支付敬请期待")
                }
                llPayModeAilPay -> {
                    mPayType = "3"

                    toPay()
                }
            }
        }

        private fun toPay() {

            // A repeated tap while an order is in flight returns without doing anything, because
            // mCanClick is still false.
            if (mCanClick) {
                mCanClick = false

                val params = HashMap<String, Any>()
                params["wake_pay"] = "支付唤醒"
                // The wake_pay event is recorded before any request, so it is counted even when
                // ordering fails.
                UMBuriedPoint.point(context, "wake_pay", params)

                when (mModeType) {
                    1 -> {
                        //购买会员
                        if (mPayType == "3") {
                            //阿里支付
                            GlobalScope.launch {

                                // In mode 1 only the Alipay pay type issues a request; the flow's
                                // catch shows the error text and dismisses without starting the
                                // SDK.
                                requestViewMode.memberPay(mSku, mPayType, mCoupon)
                                    .onStart {

                                    }
                                    .onCompletion {

                                    }
                                    .catch {
                                        ToastUtils.show(it.getMsg().toString())
                                        dismiss()
                                    }
                                    .collect {
                                        Logger.d(it.data)
                                        // A separate Thread runs PayTask because payV2 blocks
                                        // until the user finishes in the Alipay UI.
                                        GlobalScope.launch {

                                            Logger.d("====>+${it.data}")
                                            // Stored before the SDK is invoked, so the later
                                            // paid-status query uses this order's number.
                                            mOrderSn = it.data!!.order_sn
                                            val runnable = Runnable {
                                                val alipay = PayTask(activity)
                                                // payV2 returns its result as a map, which is
                                                // wrapped in a Message tagged SDK_PAY_FLAG and
                                                // posted to mHandler, moving handling back to
                                                // mHandler's thread.
                                                val result = alipay.payV2(it.data?.orderInfo, true)
                                                val msg = Message()
                                                msg.what = SDK_PAY_FLAG
                                                msg.obj = result
                                                mHandler.sendMessage(msg)
                                            }
                                            // 必须异步调用
                                            val payThread = Thread(runnable)
                                            payThread.start()
                                        }
                                    }
                            }

                        }
                    }
                    // Add-on purchase follows the same path as mode 1 but calls memberAppend with
                    // the module count and does not check the pay type.
                    2 -> {
                        //附加模块
                        GlobalScope.launch {

                            requestViewMode.memberAppend(mPayType, mModeCount)
                                .onStart {

                                }
                                .onCompletion {

                                }
                                .catch {
                                    ToastUtils.show(it.getMsg().toString())
                                    dismiss()
                                }
                                .collect {
                                    Logger.d(it.data)
                                    GlobalScope.launch {

                                        Logger.d("====>+${it.data}")
                                        mOrderSn = it.data!!.order_sn
                                        val runnable = Runnable {
                                            val alipay = PayTask(activity)
                                            val result = alipay.payV2(it.data?.orderInfo, true)
                                            val msg = Message()
                                            msg.what = SDK_PAY_FLAG
                                            msg.obj = result
                                            mHandler.sendMessage(msg)
                                        }
                                        // 必须异步调用
                                        val payThread = Thread(runnable)
                                        payThread.start()
                                    }
                                }
                        }
                    }
                }
            }
        }

        /**
         * Made with the no-argument Handler constructor, so it runs on the looper of the thread
         * that built the Builder; the SDK result map arrives in msg.obj.
         */
        val mHandler: Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                //拿到传过来信息
                when (msg.what) {
                    SDK_PAY_FLAG -> {
                        val payResult = PayResult(msg.obj as Map<String, String?>)
                        val resultInfo = payResult.result //src服务器返回的支付结果
                        val resultStatus = payResult.resultStatus
                        // Both branches query the server; status "9000" only adds a log line and
                        // an early success toast, and QueryPaymentResult still makes the final
                        // decision.
                        if (TextUtils.equals(resultStatus, "9000")) {

                            Logger.d("=======>成功$resultInfo")
                            ToastUtils.show(getString(R.string.pay_success))
                            QueryPaymentResult()

                        } else {
                            QueryPaymentResult()
                        }
                    }
                    SDK_AUTH_FLAG -> {
                        @Suppress("UNCHECKED_CAST")
                        val authResult =
                            AuthResult(msg.obj as Map<String, String?>, true)
                        val resultStatus = authResult.resultStatus

                        // 判断resultStatus 为“9000”且result_code
                        // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                        if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(
                                authResult.resultCode,
                                "200"
                            )
                        ) {
                            Toast.makeText(
                                context, getString(R.string.auth_success) + authResult,
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // 其他状态值则为授权失败
                            Toast.makeText(
                                context, getString(R.string.auth_failed) + authResult, Toast.LENGTH_SHORT
                            ).show()

                        }
                    }
                    else -> {
                    }
                }
            }
        }

        /**
         * 获取支付结果
         */
        private fun QueryPaymentResult() {

            // Asks the server whether mOrderSn is paid; a request error counts as failure, so it
            // shows the failure toast, re-enables payment and dismisses.
            GlobalScope.launch {

                requestViewMode.payIsPaid(mOrderSn)
                    .onStart {

                    }
                    .onCompletion {

                    }
                    .catch {
                        ToastUtils.show(getString(R.string.pay_failed))
                        mCanClick = true
                        dismiss()
                    }
                    .collect {

                        // Parses the response data as a JSON object into a raw HashMap and reads
                        // its pay_text entry.
                        val tt = Gson().fromJson(it.data, HashMap::class.java)
                        val payText = tt.get("pay_text")

                        // Only the exact "unpaid" text counts as failure; any other value,
                        // including null from a missing pay_text key, takes the success branch.
                        if (payText == "未支付") {
                            //未支付
                            val params = HashMap<String, Any>()
                            params["pay_fail"] = "支付失败"
                            UMBuriedPoint.point(context, "pay_fail", params)

                            ToastUtils.show(getString(R.string.pay_failed))
                            dismiss()
                            mCanClick = true
                        } else {
                            //支付成功
                            val params = HashMap<String, Any>()
                            params["pay"] = "pay 支付成功"
                            UMBuriedPoint.point(context, "pay", params)

                            // The same params map is reused, so with mLevel 3 the up event is sent
                            // carrying both the pay and up entries.
                            if (mLevel != 0) {
                                params["up"] = "会员购买成功"
                                UMBuriedPoint.point(context, "up", params)
                            }

                            // Level 0 calls saveFirstMember(true) instead of sending the up event.
                            if (mLevel == 0) {
                                saveFirstMember(true)
                            }

                            ToastUtils.show(getString(R.string.pay_success))
                            // The listener is told before dismiss and receives the dialog from the
                            // base builder; a null listener is skipped.
                            listener?.onSelected(dialog)
                            dismiss()

                        }
                    }
            }
        }


        /**
         * Empty implementations of the Runnable and dialog show and dismiss hooks; none of them
         * takes part in payment.
         */
        override fun run() {

        }

        override fun onShow(dialog: BaseDialog?) {

        }


        override fun onDismiss(dialog: BaseDialog?) {

        }

    }

    /**
     * Callback for the payment outcome; this flow calls only onSelected, after the server confirms
     * payment.
     */
    interface OnListener {

        /**
         * 支付成功后回调
         */
        fun onSelected(dialog: BaseDialog?)

        /**
         * Has an empty default body, so implementers may leave it out.
         */
        fun onCancel(dialog: BaseDialog?) {}
    }

}
