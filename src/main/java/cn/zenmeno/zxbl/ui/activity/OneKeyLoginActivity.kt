package cn.zenmeno.zxbl.ui.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.Log
import cn.zenmeno.zxbl.app.AppActivity

import com.umeng.umverify.UMVerifyHelper

/**
 * Opens one-key login.
 */
class OneKeyLoginActivity: AppActivity() {

    companion object {
        @Log
        fun start(context: Context) {
            val intent = Intent(context, OneKeyLoginActivity::class.java)
            if (context !is Activity) {
                // 如果当前的上下文不是 Activity 调用 startActivity 必须要加入新任务栈的标记
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private var mProgressDialog: ProgressDialog? = null

    override fun getLayoutId(): Int {
        return R.layout.one_key_login_activity
    }

    /**
     * sdkInit creates the helper and issues the environment check before the token request, which
     * is given a 5000 ms timeout.
     */
    override fun initView() {
        sdkInit()
        getLoginToken(5000)
    }

    override fun initData() {

    }

    /**
     * 隐藏加载弹窗
     */
    fun hideLoadingDialog() {
        // Does nothing when no dialog was ever created, so callers need no check of their own.
        if (mProgressDialog != null) {
            mProgressDialog!!.dismiss()
        }
    }



}
