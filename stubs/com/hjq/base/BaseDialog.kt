// Stand-in for the com.hjq.base library (AndroidProject template), written for this app from its callers.
package com.hjq.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatDialog
import com.hjq.base.action.ActivityAction
import com.hjq.base.action.ClickAction
import com.hjq.base.action.ResourcesAction

/**
 * A real dialog window without a title whose look comes from the content view its [Builder] sets.
 */
open class BaseDialog(context: Context) : AppCompatDialog(context) {

    init {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    interface OnShowListener {
        fun onShow(dialog: BaseDialog?)
    }

    interface OnDismissListener {
        fun onDismiss(dialog: BaseDialog?)
    }

    /**
     * Holds the content view and window options; [create] makes the dialog, [show] shows it
     * (creating it first when needed). Views passed to [setOnClickListener] report to [onClick].
     */
    @Suppress("UNCHECKED_CAST")
    open class Builder<B>(context: Context) : ActivityAction, ResourcesAction, ClickAction {

        private val builderContext = context
        private val handler = Handler(Looper.getMainLooper())
        private var contentView: View? = null
        private var createdDialog: BaseDialog? = null
        private var cancelable = true
        @StyleRes
        private var animStyle = 0
        private var backgroundDimEnabled = true

        override fun getContext(): Context = builderContext

        /** The dialog, created from the current settings if it does not exist yet. */
        val dialog: BaseDialog
            get() = createdDialog ?: create()

        fun setContentView(@LayoutRes id: Int): B {
            // Inflated against a throwaway parent so the layout's own width/height are kept.
            return setContentView(LayoutInflater.from(builderContext).inflate(id, FrameLayout(builderContext), false))
        }

        fun setContentView(view: View): B {
            contentView = view
            createdDialog?.let { applyContentView(it, view) }
            return this as B
        }

        override fun <V : View?> findViewById(@IdRes id: Int): V = contentView?.findViewById<View>(id) as V

        override fun onClick(view: View) {}

        /** Whether back and taps outside close the dialog. */
        fun setCancelable(cancelable: Boolean): B {
            this.cancelable = cancelable
            createdDialog?.let {
                it.setCancelable(cancelable)
                it.setCanceledOnTouchOutside(cancelable)
            }
            return this as B
        }

        /** The window animation style, e.g. AnimAction.ANIM_SCALE or android.R.style.Animation_Toast. */
        fun setAnimStyle(@StyleRes id: Int): B {
            animStyle = id
            createdDialog?.window?.setWindowAnimations(id)
            return this as B
        }

        /** Whether the screen behind the dialog is dimmed. */
        fun setBackgroundDimEnabled(enabled: Boolean): B {
            backgroundDimEnabled = enabled
            createdDialog?.window?.let { applyDim(it) }
            return this as B
        }

        open fun create(): BaseDialog {
            val view = contentView ?: throw IllegalArgumentException("setContentView must be called before create")
            val dialog = BaseDialog(builderContext)
            applyContentView(dialog, view)
            dialog.setCancelable(cancelable)
            dialog.setCanceledOnTouchOutside(cancelable)
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                if (animStyle != 0) {
                    window.setWindowAnimations(animStyle)
                }
                applyDim(window)
            }
            createdDialog = dialog
            return dialog
        }

        fun show() {
            dialog.show()
        }

        /** Dismisses the dialog if it was created; safe from any thread. */
        fun dismiss() {
            createdDialog?.dismiss()
        }

        fun post(runnable: Runnable): Boolean = handler.post(runnable)

        private fun applyContentView(dialog: BaseDialog, view: View) {
            (view.parent as? ViewGroup)?.removeView(view)
            val params = view.layoutParams ?: ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.setContentView(view, params)
            dialog.window?.setLayout(
                if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
                if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        private fun applyDim(window: Window) {
            if (backgroundDimEnabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
    }
}
