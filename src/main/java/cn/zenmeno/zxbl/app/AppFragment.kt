/*
 * Base fragment with toast helpers that hands the loading dialog to its host activity; both dialog
 * calls do nothing while no activity is attached.
 */
package cn.zenmeno.zxbl.app

import cn.zenmeno.zxbl.action.ToastAction
import com.hjq.base.BaseFragment

/**
 *    desc   : Fragment 业务基类
 */
abstract class AppFragment<A : AppActivity> : BaseFragment<A>(), ToastAction {

    /**
     * 显示加载对话框（由所在的 Activity 显示）
     */
    open fun showDialog() {
        attachActivity?.showDialog()
    }

    /**
     * 隐藏加载对话框
     */
    open fun hideDialog() {
        attachActivity?.hideDialog()
    }
}
