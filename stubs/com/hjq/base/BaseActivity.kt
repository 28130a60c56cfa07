// Stand-in for the com.hjq.base library (AndroidProject template), written for this app from its callers.
package com.hjq.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.hjq.base.action.ActivityAction
import com.hjq.base.action.ClickAction
import java.io.Serializable

/**
 * Activity base: inflates [getLayoutId] in [initLayout], then runs [initView] and [initData];
 * views passed to [setOnClickListener] report their clicks to [onClick].
 */
abstract class BaseActivity : AppCompatActivity(), ActivityAction, ClickAction {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initLayout()
        initView()
        initData()
    }

    @LayoutRes
    protected abstract fun getLayoutId(): Int

    protected abstract fun initView()

    protected abstract fun initData()

    protected open fun initLayout() {
        if (getLayoutId() > 0) {
            setContentView(getLayoutId())
        }
    }

    /** The activity's content frame, which holds the inflated layout. */
    fun getContentView(): ViewGroup? = findViewById(Window.ID_ANDROID_CONTENT)

    override fun getContext(): Context = this

    /** A new intent replaces the old one, so getSerializable reads the latest extras. */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /** A Serializable extra of the current intent, or null. */
    fun getSerializable(name: String): Serializable? = intent?.extras?.getSerializable(name)

    override fun onClick(view: View) {}

    fun postDelayed(runnable: Runnable, delayMillis: Long): Boolean = handler.postDelayed(runnable, delayMillis)

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
