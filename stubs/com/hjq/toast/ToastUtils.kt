// Stand-in for the com.hjq.toast (Toaster) library, written for this app from its callers.
package com.hjq.toast

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Shows toasts from any thread (they are posted to the main thread). [init] must run first.
 */
object ToastUtils {

    private val handler = Handler(Looper.getMainLooper())
    private var application: Application? = null

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun show(text: CharSequence?) {
        val context = application ?: throw IllegalStateException("ToastUtils.init has not been called")
        if (text.isNullOrEmpty()) {
            return
        }
        val job = Runnable { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) job.run() else handler.post(job)
    }

    @JvmStatic
    fun show(@StringRes id: Int) {
        val context = application ?: throw IllegalStateException("ToastUtils.init has not been called")
        show(context.getString(id))
    }

    /** Shows an object's text; for an exception, its message. */
    @JvmStatic
    fun show(any: Any?) {
        show(if (any is Throwable) any.message ?: any.toString() else any?.toString())
    }
}
