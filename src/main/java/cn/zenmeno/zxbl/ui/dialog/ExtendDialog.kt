/*
 * Builds a dialog whose content is the extend_dialog layout, set when the Builder is constructed;
 * callers chain setListener to attach an OnListener.
 */
package cn.zenmeno.zxbl.ui.dialog

import android.content.Context
import android.view.View

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.SingleClick

import com.hjq.base.BaseDialog

class ExtendDialog {
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private var listener: OnListener? = null

        init {
            setContentView(R.layout.extend_dialog)
        }

        @SingleClick
        override fun onClick(view: View) {}

        /**
         * Returns the same Builder so calls can be chained; passing null clears the stored
         * listener.
         */
        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /**
         * onCancel has an empty default body, so implementers need only override onSelected.
         */
        interface OnListener {
            /**
             * 点击选择时回调
             */
            fun onSelected(dialog: BaseDialog)

            /**
             * 点击取消时回调
             */
            fun onCancel(dialog: BaseDialog) {}
        }

    }
}
