/*
 * Builds a date-picking dialog on CommonDialog.Builder, with date_dialog placed in the content
 * area. Each button dismisses the dialog first and then tells the OnListener, passing it the
 * dialog.
 */
package cn.zenmeno.zxbl.ui.dialog

import android.content.Context
import android.view.View
import android.widget.DatePicker

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.SingleClick

import com.hjq.base.BaseDialog

/**
 *    desc   : 日期选择对话框
 */
class DateDialog {

    class Builder(context: Context) : CommonDialog.Builder<Builder>(context) {

        private val datePicker: DatePicker? by lazy { findViewById(R.id.dp_date) }

        private var listener: OnListener? = null

        /**
         * Runs after the superclass init, so the container already exists. The lazy datePicker is
         * first resolved here, inside the inflated layout.
         */
        init {
            setCustomView(R.layout.date_dialog)
            // A birth date cannot lie in the future.
            datePicker?.maxDate = System.currentTimeMillis()
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view.id) {
                R.id.tv_ui_confirm -> {
                    autoDismiss()
                    // If no picker is found, the dialog closes without calling the listener. A
                    // picker set by updateDate(1990, 2, 7) reports 1990, 3, 7.
                    val picker = datePicker ?: return
                    // DatePicker counts months from 0; the listener gets 1 to 12.
                    listener?.onSelected(dialog, picker.year, picker.month + 1, picker.dayOfMonth)
                }

                R.id.tv_ui_cancel -> {
                    autoDismiss()
                    listener?.onCancel(dialog)
                }
            }
        }
    }

    /**
     * onCancel has an empty default, so a listener need only implement onSelected.
     */
    interface OnListener {

        /**
         * 选择完日期后回调，month 为 1 到 12
         */
        fun onSelected(dialog: BaseDialog?, year: Int, month: Int, day: Int)

        /**
         * 点击取消时回调
         */
        fun onCancel(dialog: BaseDialog?) {}
    }
}
