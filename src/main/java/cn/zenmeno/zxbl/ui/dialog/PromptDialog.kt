/*
 * Builds a non-cancelable consent prompt whose body text has two blue, tappable titles that open
 * the service-terms and privacy-policy pages in BrowserActivity. All wiring happens in the
 * builder's init, which inflates the layout, attaches the styled text and gives the exit and
 * confirm buttons handlers that dismiss and then notify the listener. The listener field is read
 * only at tap time, so setListener may follow construction.
 */
package cn.zenmeno.zxbl.ui.dialog

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.SingleClick
import cn.zenmeno.zxbl.config.HttpUrlConfig
import cn.zenmeno.zxbl.ui.activity.BrowserActivity

import com.hjq.base.BaseDialog

class PromptDialog {

    class Builder(context: Context) :
        BaseDialog.Builder<Builder>(context), View.OnClickListener {


        /**
         * These lazy lookups first run inside init after setContentView, so the views exist when
         * they resolve; a missing id leaves the view null and its setup is skipped.
         */
        private val tvContext: TextView? by lazy { findViewById(R.id.tv_context) }
        private val tvExit: TextView? by lazy { findViewById(R.id.tv_exit) }
        private val tvConfirm: TextView? by lazy { findViewById(R.id.tv_confirm) }

        private var listener: OnListener? = null

        init {
            setContentView(R.layout.prompt_dialog)
            val spannableStringBuilder = SpannableStringBuilder()
            val text = "继续使用代表您已阅读并同意知心伴侣《使用条款》及《隐私政策》(阅读需要使用网络)，点击确定后知心伴侣将连接网络。"
            spannableStringBuilder.append(text)

            val userClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The URL is built from HttpUrlConfig.baseUrl at tap time, and the type
                    // parameter selects the page shown.
                    BrowserActivity.start(context, "${HttpUrlConfig.baseUrl}/api/index/policy?type=service")
                }
            }

            val privacyClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    BrowserActivity.start(context, "${HttpUrlConfig.baseUrl}/api/index/policy?type=privacy")
                }
            }

            // Both spans depend on these titles appearing verbatim in text; otherwise indexOf
            // gives -1 and setSpan throws. Here userIndex is 17, so the terms span covers 17–23.
            // privacyIndex is where the privacy title starts (24), so that span covers 24–30.
            val userIndex = text.indexOf("《使用条款》")
            val privacyIndex = text.indexOf("《隐私政策》")

            // 设置可点击的文本
            spannableStringBuilder.setSpan(userClickableSpan, userIndex, userIndex + "《使用条款》".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.setSpan(privacyClickableSpan, privacyIndex, privacyIndex + "《隐私政策》".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Each range needs its own span object, because setting one span instance a second
            // time moves it instead of adding a copy.
            val userColorSpan = ForegroundColorSpan(Color.BLUE)
            val privacyColorSpan = ForegroundColorSpan(Color.BLUE)

            // 设置文本颜色
            spannableStringBuilder.setSpan(userColorSpan, userIndex, userIndex + "《使用条款》".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.setSpan(privacyColorSpan, privacyIndex, privacyIndex + "《隐私政策》".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // 启用文本点击事件
            tvContext?.movementMethod = LinkMovementMethod.getInstance()
            tvContext?.text = spannableStringBuilder
            // Back press and outside taps cannot close the dialog, so the user must choose one of
            // the two buttons to close it.
            setCancelable(false)
            tvExit?.setOnClickListener {
                dismiss()
                listener?.onCancel(dialog)
            }
            tvConfirm?.setOnClickListener {
                dismiss()
                // Confirm is reported as onSelected, after dismiss has been called.
                listener?.onSelected(dialog)
            }
        }

        @SingleClick
        override fun onClick(view: View) {

        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        interface OnListener {

            /**
             * 选择条目
             */
            fun onSelected(dialog: BaseDialog?)

            /**
             * 点击取消
             */
            fun onCancel(dialog: BaseDialog?)
        }
    }
}
