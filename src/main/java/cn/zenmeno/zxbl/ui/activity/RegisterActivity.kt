/*
 * Runs a phone-number registration screen, where taps on the countdown view, the register button
 * and the existing-account link all arrive in onClick. A countdown tap checks the phone number,
 * starts the countdown and asks the view model for a registration SMS. A register tap checks the
 * phone, code and both passwords in turn, then sends them to the view model and closes the screen
 * when the flow emits. Each request is a flow collected in lifecycleScope, so it is cancelled when
 * the activity is destroyed.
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
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class RegisterActivity : AppActivity() {


    /**
     * This is a plain constructor call, so each activity instance gets its own view model,
     * including an instance recreated after a configuration change.
     */
    private  val requestViewModel=RequestViewModel();


    companion object {
        @Log
        fun launch(context: Context) {
            context.startActivity(Intent(context, RegisterActivity::class.java))
        }
    }

    /**
     * These are lazy lookups, so none may be read before the layout from getLayoutId is set, or
     * the lazy delegate caches null. Every use goes through ?. because each view is nullable.
     */
    private val btnRegister:Button? by lazy{findViewById(R.id.btn_register)}
    private val edUserPhone:RegexEditText? by lazy{findViewById(R.id.ed_user_phone)}
    private val etRegisterCode:RegexEditText? by lazy{findViewById(R.id.et_register_code)}
    private val edUserRegisterPassword:RegexEditText? by lazy{findViewById(R.id.ed_user_register_password)}
    private val edUserRegisterConfirmPassword:RegexEditText? by lazy{findViewById(R.id.ed_user_register_confirm_password)}
    private val cvRegisterCountdown:CountdownView? by lazy{findViewById(R.id.cv_register_countdown)}
    private val tvExistAccount:AppCompatTextView? by lazy{findViewById(R.id.tv_exist_account)}
    override fun getLayoutId(): Int {
        return R.layout.register_activity
    }

    override fun initView() {
       // All three views route their taps to onClick below.
       setOnClickListener(btnRegister,tvExistAccount,cvRegisterCountdown)
    }

    override fun initData() {

    }

    override fun onClick(view: View) {
        super.onClick(view)
        // The phone number must be exactly 11 characters. Any other length shakes the field and
        // returns before any SMS is requested.
        if (view == cvRegisterCountdown){
            if (edUserPhone?.length()!=11) {
                ToastUtils.show("请检查您的手机号")
                edUserPhone?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                return
            }
            // The countdown starts before the request is sent, so it runs even if the request
            // fails. The empty catch below absorbs such a failure, and no message is shown.
            cvRegisterCountdown?.start()
            lifecycleScope.launch {
                requestViewModel.smsSendRegisterCodeUrl(edUserPhone?.getText().toString())
                    .onStart {
                        //开始时执行
                    }
                    .onCompletion {
                        //完成时执行，成功与否都会执行
                    }
                    .catch {
                        //捕捉try执行错误消息
                    }
                    .collect(){
                        //接收flow发射的数据
                        data->
                        Logger.d(data.data)
                        // This toast appears for each value the flow emits.
                        ToastUtils.show("发送成功")
                    }

            }
        }

        // The existing-account link only closes this screen and returns to the activity below it.
        if (view == tvExistAccount){
            finish()
        }
        if (view == btnRegister){
            // The checks run top to bottom and stop at the first failure, shaking that field, so
            // each tap shows only one message.
            if (edUserPhone?.length()!=11) {
                ToastUtils.show("请检查您的手机号")
                edUserPhone?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                return
            }
            // Only a code of exactly 4 characters passes. For example, "1234" passes, while "123"
            // or "12345" fails.
            if (etRegisterCode?.getText().toString()==""||etRegisterCode?.getText().toString().length!=4){
                ToastUtils.show("请输入验证码")
                etRegisterCode?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                return
            }
            if (edUserRegisterPassword?.getText().toString()==""){
                ToastUtils.show("请输入密码")
                edUserRegisterPassword?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                return
            }
            if (edUserRegisterConfirmPassword?.getText().toString()==""){
                ToastUtils.show("请输入确定密码")
                edUserRegisterConfirmPassword?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                return
            }
            val password2=edUserRegisterConfirmPassword?.getText().toString()
            val password1=edUserRegisterPassword?.getText().toString()
            // The passwords are compared as strings. On a mismatch, the confirmation field shakes,
            // not the first password field.
            if (password2!=password1){
                ToastUtils.show("两次密码不一致请检查密码")
                edUserRegisterConfirmPassword?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                return
            }
            lifecycleScope.launch {
                // Both password fields are sent, and they are already known to be equal at this
                // point.
                requestViewModel.loginRegisterPhoneUrl(edUserPhone?.getText().toString(),
                    etRegisterCode?.getText().toString(),
                    edUserRegisterPassword?.getText().toString(),
                    edUserRegisterConfirmPassword?.getText().toString(),
                    )
                    .onStart {
                    }
                    .onCompletion {
                    }
                    .catch {
                        // On failure, the message from getMsg is shown and the screen stays open,
                        // so the user can correct the input and tap again.
                        ToastUtils.show(it.getMsg())
                    }
                    .collect(){
                        // The toast and finish run only for an emitted value. If the flow
                        // completes without emitting, the screen stays open.
                        ToastUtils.show("注册成功")
                        finish()
                    }

            }
        }
    }
}
