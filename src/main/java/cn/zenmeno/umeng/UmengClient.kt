/*
 * Reports whether a platform's client app is installed: the package manager's lookup of its
 * package name either succeeds, giving true, or throws NameNotFoundException, giving false.
 */
package cn.zenmeno.umeng

import android.content.Context
import android.content.pm.PackageManager

object UmengClient {

    /**
     * 判断平台的客户端是否已安装
     */
    fun isAppInstalled(context: Context, platform: Platform): Boolean {
        return try {
            context.packageManager.getPackageInfo(platform.packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
