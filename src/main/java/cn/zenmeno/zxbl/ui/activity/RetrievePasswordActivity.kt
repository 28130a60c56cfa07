/*
 * Drives a password-reset screen: the user enters a phone number, requests an SMS code by tapping
 * the countdown view, then submits that code with a new password entered twice. Both network calls
 * go through one RequestViewModel and are collected in lifecycleScope, so collection is cancelled
 * when the activity is destroyed. The views are looked up lazily on first access, which works
 * because that first access comes after the layout from getLayoutId is in place. onClick routes
 * taps from the three views registered in initView, and each branch checks its input in order,
 * stopping at the first failure and shaking the field at fault.
 */
package cn.zenmeno.zxbl.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.Log
import cn.zenmeno.zxbl.app.AppActivity
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.viewmodel.getMsg
import com.hjq.toast.ToastUtils
import com.hjq.widget.view.CountdownView
import com.hjq.widget.view.RegexEditText
import com.orhanobut.logger.Logger
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class RetrievePasswordActivity : AppActivity() {

    companion object {
        /**
         * Starts this screen with an explicit Intent, so any Context can open it without extra
         * setup.
         */
        @Log
        fun launch(context: Context) {
            context.startActivity(Intent(context, RetrievePasswordActivity::class.java))
        }
    }
    /**
     * A new instance is made with each activity instance, so it is not kept when the activity is
     * recreated.
     */
    private val requestViewModel = RequestViewModel()

    /**
     * Nullable because findViewById returns null when the id is not in the layout, so every use
     * goes through a safe call.
     */
    private val btnRegister: Button? by lazy { findViewById(R.id.btn_register) }
    private val edUserPhone: RegexEditText? by lazy { findViewById(R.id.ed_user_phone) }
    private val etRegisterCode: RegexEditText? by lazy { findViewById(R.id.et_register_code) }
    private val edUserRegisterPassword: RegexEditText? by lazy { findViewById(R.id.ed_user_register_password) }
    private val edUserRegisterConfirmPassword: RegexEditText? by lazy { findViewById(R.id.ed_user_register_confirm_password) }
    private val cvRegisterCountdown: CountdownView? by lazy { findViewById(R.id.cv_register_countdown) }
    private val tvExistAccount: AppCompatTextView? by lazy { findViewById(R.id.tv_exist_account) }
    override fun getLayoutId(): Int = R.layout.retrieve_password__activity
    override fun initView() {
        // Only these three views get this activity as their listener, so onClick's when branches
        // fire only for them.
        setOnClickListener(btnRegister, tvExistAccount,cvRegisterCountdown
        )
    }

    override fun initData() {
    }
    override fun onClick(view: View) {
        super.onClick(view)
        when(view){
            cvRegisterCountdown->{
                Logger.d("点击111111")
                // A missing view counts as length 0, so the check fails. Only the length is
                // tested, so any 11 characters pass.
                if((edUserPhone?.length()?:0)!=11){
                    ToastUtils.show("请检查您的手机号")
                    edUserPhone?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    return
                }
                // The countdown starts before the request is sent, so it runs even if sending
                // fails. Errors that reach the empty catch end the flow without showing any
                // message.
                cvRegisterCountdown?.start()
                lifecycleScope.launch {
                    requestViewModel.smsSendResetPasswordCodeUrl("${edUserPhone?.text}")
                        .onStart {
                        }
                        .onCompletion {
                        }
                        .catch {
                        }.collect {
                            Logger.d(it.data)
                            ToastUtils.show("发送成功")
                        }
                }
            }
            tvExistAccount->{
                finish()
            }
            btnRegister->{
                if((edUserPhone?.length()?:0)!=11){
                    ToastUtils.show("请检查您的手机号")
                    edUserPhone?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    return
                }
                // The code must be exactly 4 characters. A missing view gives a null length, which
                // is not 4, so it fails too.
                if("${etRegisterCode?.text}"=="" || (etRegisterCode?.text?.length!=4)){
                    ToastUtils.show("请输入验证码")
                    etRegisterCode?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    return
                }
                if("${edUserRegisterPassword?.text}"==""){
                    ToastUtils.show("请输入密码")
                    edUserRegisterPassword?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    return
                }
                if("${edUserRegisterConfirmPassword?.text}"==""){
                    ToastUtils.show("请输入确定密码")
                    edUserRegisterConfirmPassword?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    return
                }
                // The two fields are compared as strings. For example, "abc1" and "abc2" fail
                // here, and the confirm field shakes.
                if("${edUserRegisterConfirmPassword?.text}"!="${edUserRegisterPassword?.text}"){
                    ToastUtils.show("两次密码不一致请检查密码")
                    edUserRegisterConfirmPassword?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    return
                }
                // Both password fields are sent. On an error, catch shows the message from getMsg.
                // On success, a toast is shown and finish returns the user to the previous screen.
                lifecycleScope.launch {
                    requestViewModel.userResetPasswordUrl("${edUserPhone?.text}",
                        "${etRegisterCode?.text}","${edUserRegisterPassword?.text}",
                        "${edUserRegisterConfirmPassword?.text}")
                        .onStart {
                        }
                        .onCompletion {
                        }
                        .catch {
                            ToastUtils.show(it.getMsg())
                        }.collect {
                            ToastUtils.show("修改成功")
                            finish()
                        }
                }
            }
        }
    }
}
