/*
 * Supplies a builder base for dialogs made of a title, a caller-supplied content layout and cancel
 * and confirm buttons. Each setter returns this cast to B, so chained calls keep the subclass
 * type; that is why the unchecked cast is suppressed. The view fields are lazy lookups into
 * common_dialog and resolve once the content view is set.
 */
package cn.zenmeno.zxbl.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes

import cn.zenmeno.zxbl.R

import com.hjq.base.BaseDialog

/**
 *    desc   : 通用对话框：标题、自定义内容、取消与确定按钮
 */
class CommonDialog {

    /**
     * The cancel (tv_ui_cancel) and confirm (tv_ui_confirm) buttons report to onClick, which the
     * subclass overrides.
     */
    @Suppress("UNCHECKED_CAST")
    open class Builder<B : Builder<B>>(context: Context) : BaseDialog.Builder<B>(context) {

        private val containerLayout: ViewGroup? by lazy { findViewById(R.id.ll_ui_container) }
        private val titleView: TextView? by lazy { findViewById(R.id.tv_ui_title) }
        private val cancelView: TextView? by lazy { findViewById(R.id.tv_ui_cancel) }
        private val confirmView: TextView? by lazy { findViewById(R.id.tv_ui_confirm) }

        /**
         * setContentView must run before setOnClickListener reads the lazy views. A lazy value
         * keeps its first result, null included.
         */
        init {
            setContentView(R.layout.common_dialog)
            setOnClickListener(cancelView, confirmView)
        }

        /**
         * 设置自定义内容布局，放在标题与按钮之间
         */
        fun setCustomView(@LayoutRes id: Int): B {
            // attachToRoot is true, so each call appends another layout to the container and none
            // is removed.
            containerLayout?.let { LayoutInflater.from(context).inflate(id, it, true) }
            return this as B
        }

        fun setTitle(text: CharSequence?): B {
            titleView?.text = text
            return this as B
        }

        /**
         * An empty text hides the cancel button.
         */
        fun setCancel(text: CharSequence?): B {
            cancelView?.text = text
            cancelView?.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            return this as B
        }

        fun setConfirm(text: CharSequence?): B {
            confirmView?.text = text
            return this as B
        }

        /**
         * 按钮点击后关闭对话框
         */
        fun autoDismiss() {
            dismiss()
        }
    }
}
