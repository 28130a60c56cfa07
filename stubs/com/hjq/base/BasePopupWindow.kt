// Stand-in for the com.hjq.base library (AndroidProject template), written for this app from its callers.
package com.hjq.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import com.hjq.base.action.ActivityAction
import com.hjq.base.action.ResourcesAction

/**
 * A real popup window that closes on a tap outside or on back.
 */
open class BasePopupWindow(context: Context) : PopupWindow(context) {

    /**
     * Holds the content view, gravity and animation; [showAsDropDown] creates the popup and shows it
     * under an anchor view.
     */
    @Suppress("UNCHECKED_CAST")
    open class Builder<B>(context: Context) : ActivityAction, ResourcesAction {

        private val builderContext = context
        private var contentView: View? = null
        private var gravity = Gravity.NO_GRAVITY
        @StyleRes
        private var animStyle = 0

        /** The popup once created, else null. */
        var popupWindow: BasePopupWindow? = null
            private set

        override fun getContext(): Context = builderContext

        fun setContentView(@LayoutRes id: Int): B {
            return setContentView(LayoutInflater.from(builderContext).inflate(id, FrameLayout(builderContext), false))
        }

        fun setContentView(view: View): B {
            contentView = view
            return this as B
        }

        /** How the popup lines up with its anchor (e.g. Gravity.CENTER, Gravity.END). */
        open fun setGravity(gravity: Int): B {
            this.gravity = gravity
            return this as B
        }

        fun setAnimStyle(@StyleRes id: Int): B {
            animStyle = id
            popupWindow?.animationStyle = id
            return this as B
        }

        fun create(): BasePopupWindow {
            val view = contentView ?: throw IllegalArgumentException("setContentView must be called before create")
            (view.parent as? ViewGroup)?.removeView(view)
            val popup = BasePopupWindow(builderContext)
            popup.contentView = view
            val params = view.layoutParams
            popup.width = params?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT
            popup.height = params?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
            popup.isFocusable = true
            popup.isOutsideTouchable = true
            popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (animStyle != 0) {
                popup.animationStyle = animStyle
            }
            popupWindow = popup
            return popup
        }

        /** Shows the popup below [anchor], aligned by the gravity. */
        fun showAsDropDown(anchor: View) {
            (popupWindow ?: create()).showAsDropDown(anchor, 0, 0, gravity)
        }

        fun dismiss() {
            popupWindow?.dismiss()
        }
    }
}
