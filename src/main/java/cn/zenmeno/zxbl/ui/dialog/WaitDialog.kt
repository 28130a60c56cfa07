/*
 * Builds a wait dialog from the wait_dialog layout that cannot be dismissed by touching outside
 * it, with a message line that hides itself when no text is given.
 */
package cn.zenmeno.zxbl.ui.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import cn.zenmeno.zxbl.R
import com.hjq.base.BaseDialog

/**
 * desc   : 等待对话框
 */
class WaitDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * Looked up on first access, after init has set the content view; if the lookup returns
         * null, both setMessage overloads change nothing.
         */
        private val messageView: TextView? by lazy {
            findViewById(R.id.tv_wait_message)
        }

        init {
            setContentView(R.layout.wait_dialog)
            setAnimStyle(android.R.style.Animation_Toast)
            // 背景不变暗
            setBackgroundDimEnabled(false)
            // 触摸外层不会被取消
            setCancelable(false)
        }

        fun setMessage(id: Int): Builder {
            return setMessage(getString(id))
        }

        fun setMessage(text: CharSequence?): Builder {
            messageView?.text = text

            // Null text sets the view to GONE so it takes no space; an empty string still leaves
            // it VISIBLE.
            messageView?.visibility = if (text == null) View.GONE else View.VISIBLE
            return this
        }
    }
}
