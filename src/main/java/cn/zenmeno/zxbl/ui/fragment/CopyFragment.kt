/*
 * Fragment for `SelectVoiceActivity` that only inflates `copy_fragment`; it sets up no views and
 * loads no data.
 */
package cn.zenmeno.zxbl.ui.fragment

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.app.AppFragment
import cn.zenmeno.zxbl.ui.activity.SelectVoiceActivity

class CopyFragment : AppFragment<SelectVoiceActivity>() {

    companion object {
        fun newInstance(): CopyFragment {
            return CopyFragment()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.copy_fragment
    }

    override fun initView() {
    }

    override fun initData() {
    }
}
