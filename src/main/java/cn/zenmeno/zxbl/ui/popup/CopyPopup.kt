/*
 * Builds a popup whose content is the copy_popup layout, with all other behaviour coming from
 * BasePopupWindow.Builder.
 */
package cn.zenmeno.zxbl.ui.popup

import android.content.Context

import cn.zenmeno.zxbl.R

import com.hjq.base.BasePopupWindow

class CopyPopup {

    class Builder(context: Context) : BasePopupWindow.Builder<Builder>(context) {
        init {
            setContentView(R.layout.copy_popup)
        }
    }
}
