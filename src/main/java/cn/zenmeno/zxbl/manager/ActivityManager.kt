/*
 * Tracks live activities through the Application lifecycle callbacks, adding each one when it is
 * created and removing it when it is destroyed, so finishAllActivities can close every one still
 * open. init must run from the Application before any activity is created, or the earlier ones are
 * never recorded.
 */
package cn.zenmeno.zxbl.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Activity 管理：记录当前存活的 Activity，便于退出应用时统一关闭
 */
class ActivityManager private constructor() : Application.ActivityLifecycleCallbacks {

    private val activities = ArrayList<Activity>()

    companion object {
        private val sInstance by lazy { ActivityManager() }

        fun getInstance(): ActivityManager = sInstance
    }

    fun init(application: Application) {
        activities.clear()
        // Unregistering first keeps a repeated init from registering the callbacks twice and
        // recording each activity twice.
        application.unregisterActivityLifecycleCallbacks(this)
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * 关闭所有未销毁的 Activity
     */
    fun finishAllActivities() {
        // finish() may call back into onActivityDestroyed later, so iterate over a copy.
        for (activity in ArrayList(activities)) {
            // Activities that are already finishing are skipped, so finish() is not called on them
            // a second time.
            if (!activity.isFinishing) {
                activity.finish()
            }
        }
        activities.clear()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
