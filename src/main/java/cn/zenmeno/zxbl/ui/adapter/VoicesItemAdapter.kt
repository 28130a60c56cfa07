package cn.zenmeno.zxbl.ui.adapter

import android.view.View

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.entity.VoicesItemBen

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 *    desc   : 音色列表适配器，试听与选择由 ItemSelectedCallBack 设置
 */
class VoicesItemAdapter(data: MutableList<VoicesItemBen>?) :
    BaseQuickAdapter<VoicesItemBen, BaseViewHolder>(R.layout.voices_item, data) {

    private var callBack: ItemSelectedCallBack? = null

    fun setItemSelectedCallBack(callBack: ItemSelectedCallBack?) {
        this.callBack = callBack
    }

    override fun convert(holder: BaseViewHolder, item: VoicesItemBen) {
        holder.setText(R.id.tv_voice_name, item.speaker)
            .setText(R.id.tv_voice_info, "${item.sex_text} · ${item.language}")
        // A recycled row may still hold the handlers of the row it showed before. Until the
        // callback sets them for the selected row, a tap on audition or select selects the row.
        val selectRow = View.OnClickListener { setOnItemClick(holder.itemView, holder.layoutPosition - headerLayoutCount) }
        holder.getView<View>(R.id.ll_audition).setOnClickListener(selectRow)
        holder.getView<View>(R.id.btn_select).setOnClickListener(selectRow)
        callBack?.convert(holder, holder.layoutPosition - headerLayoutCount)
    }

    interface ItemSelectedCallBack {

        /**
         * 每个条目绑定数据后回调，用于设置试听与选择
         */
        fun convert(holder: BaseViewHolder, position: Int)
    }
}
