/*
 * Base permission callback that shows a toast on denial, using the system-settings message when
 * never is true and the retry message otherwise.
 */
package cn.zenmeno.zxbl.other

import com.hjq.permissions.OnPermissionCallback
import com.hjq.toast.ToastUtils

/**
 * 权限申请回调：子类处理授予，被拒绝时统一提示
 */
abstract class PermissionCallback : OnPermissionCallback {

    override fun onDenied(permissions: List<String>, never: Boolean) {
        if (never) {
            ToastUtils.show("权限已被永久拒绝，请在系统设置中手动授予")
        } else {
            ToastUtils.show("授权失败，请正确授予权限")
        }
    }
}
