/*
 * Application entry point: onCreate records the instance and then sets up storage, toasts,
 * logging, networking and activity tracking in a fixed order. The companion hands out one shared
 * video cache proxy, created on first request.
 */
package cn.zenmeno.zxbl.app

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo

import cn.zenmeno.zxbl.help.FcfrtMmkvHelper
import cn.zenmeno.zxbl.manager.ActivityManager
import cn.zenmeno.zxbl.viewmodel.initRxHttp

import com.danikula.videocache.HttpProxyCacheServer
import com.hjq.toast.ToastUtils
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.bugly.Bugly

class AppApplication : Application() {

    companion object {
        private var sInstance: AppApplication? = null

        fun getInstance(): AppApplication? = sInstance

        /**
         * 视频缓存代理，整个应用共用一个
         */
        fun getProxy(context: Context): HttpProxyCacheServer {
            // The cast requires the app's Application class to be AppApplication; the proxy is
            // built on the first call and kept in the field, so later calls get the same server.
            val application = context.applicationContext as AppApplication
            return application.proxy ?: HttpProxyCacheServer(application).also {
                application.proxy = it
            }
        }
    }

    private var proxy: HttpProxyCacheServer? = null

    override fun onCreate() {
        super.onCreate()
        // Set before the other setup steps, so getInstance() is already non-null while they run.
        sInstance = this
        // Only the context is needed: the code shows toasts through Bugly.applicationContext.
        Bugly.applicationContext = this
        // 本地存储要在网络请求读取 token 之前可用
        FcfrtMmkvHelper.init(this)
        ToastUtils.init(this)
        // Logger keeps its adapters in a static list, so clear it before adding one.
        Logger.clearLogAdapters()
        Logger.addLogAdapter(AndroidLogAdapter())
        // initRxHttp receives true only when the FLAG_DEBUGGABLE bit is set in the app's flags.
        initRxHttp(this, (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        ActivityManager.getInstance().init(this)
    }
}
