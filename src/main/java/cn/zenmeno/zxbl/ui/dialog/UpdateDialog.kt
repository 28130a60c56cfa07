/*
 * Shows a version name, an optional update log and update and close buttons. The builder keeps the
 * download URL and the forced flag, and onClick reads both. It opens the URL with ACTION_VIEW and
 * leaves the dialog open when the update is forced.
 */
package cn.zenmeno.zxbl.ui.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.SingleClick

import com.hjq.base.BaseDialog
import com.hjq.toast.ToastUtils

/**
 *    desc   : 版本更新对话框，更新按钮在浏览器中打开下载地址
 */
class UpdateDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val nameView: TextView? by lazy { findViewById(R.id.tv_update_name) }
        private val contentView: TextView? by lazy { findViewById(R.id.tv_update_content) }
        private val updateView: TextView? by lazy { findViewById(R.id.tv_update_update) }
        private val closeView: TextView? by lazy { findViewById(R.id.tv_update_close) }

        private var downloadUrl: String? = null
        private var forceUpdate = false

        init {
            setContentView(R.layout.update_dialog)
            setOnClickListener(updateView, closeView)
        }

        fun setVersionName(name: CharSequence?): Builder {
            nameView?.text = name
            return this
        }

        fun setUpdateLog(text: CharSequence?): Builder {
            contentView?.text = text
            // A null or empty log hides the text view instead of leaving blank space.
            contentView?.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            return this
        }

        /**
         * A forced update has no close button and cannot be cancelled.
         */
        fun setForceUpdate(force: Boolean): Builder {
            forceUpdate = force
            closeView?.visibility = if (force) View.GONE else View.VISIBLE
            setCancelable(!force)
            return this
        }

        fun setDownloadUrl(url: String?): Builder {
            downloadUrl = url
            return this
        }

        @SingleClick
        override fun onClick(view: View) {
            // Matches the clicked view by identity against the two views registered in init.
            // Clicks on any other view do nothing.
            if (view === closeView) {
                dismiss()
            } else if (view === updateView) {
                // A missing URL only shows a toast and keeps the dialog, even when the update is
                // not forced.
                if (downloadUrl.isNullOrEmpty()) {
                    ToastUtils.show("下载地址不存在")
                    return
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
                // not an Activity.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                // A forced dialog stays open behind the browser, so it is still there when the
                // user comes back.
                if (!forceUpdate) {
                    dismiss()
                }
            }
        }
    }
}
