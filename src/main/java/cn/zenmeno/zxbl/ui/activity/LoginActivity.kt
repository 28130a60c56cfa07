/*
 * Login screen: it inflates login_activity, sends the register and forgot-password links to their
 * screens, and checks the phone and password fields. It then collects the login flow from
 * RequestViewModel and stores the returned user info and token. After that it fetches the profile
 * in the background, logs an analytics event, and moves on to the home screen or to profile
 * completion.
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

import com.hjq.toast.ToastUtils
import com.hjq.widget.view.ClearEditText
import com.hjq.widget.view.PasswordEditText
import com.orhanobut.logger.Logger

import cn.zenmeno.zxbl.help.saveUserLoginInfo
import cn.zenmeno.zxbl.help.saveUserToken
import cn.zenmeno.zxbl.ui.fragment.MineFragment
import cn.zenmeno.zxbl.uitls.UMBuriedPoint

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 *    desc : 登录界面
 */
class LoginActivity : AppActivity() {
   /**
    * Created as a plain field rather than through a ViewModelProvider, so it is not kept across
    * configuration changes; the login request and getInfo share it.
    */
   private val requestViewModel = RequestViewModel()
    /**
     * Looked up lazily on first access, after the layout is set; the nullable type forces ?. on
     * every use.
     */
    private val etLoginPhone: ClearEditText? by lazy { findViewById(R.id.et_login_phone) }
    private val etLoginPassword: PasswordEditText? by lazy { findViewById(R.id.et_login_password) }
    private val tvRegister: AppCompatTextView? by lazy { findViewById(R.id.tv_register) }
    private val tvLoginForget: AppCompatTextView? by lazy { findViewById(R.id.tv_login_forget) }
    private val btnLoginCommit: Button? by lazy { findViewById(R.id.btn_login_commit) }

    companion object {
        /**
         * 跳转到登录界面
         */
        @Log
        fun launch(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.login_activity
    }
    override fun initView(){
        // Only these three views get this activity as their click listener; onClick tells them
        // apart by reference equality.
        setOnClickListener(btnLoginCommit, tvRegister, tvLoginForget)


    }

    override fun initData() {

    }

    override fun onClick(view: View) {
        super.onClick(view)
       if(view == tvRegister){
            RegisterActivity.launch(this)
        }else if(view == tvLoginForget){
            RetrievePasswordActivity.launch(this)
        }else if(view == btnLoginCommit){
           // Only the length is checked: "1380013800" (10 chars) is rejected, while any text of 11
           // or more chars passes; !! throws if the view or its text is null.
           if (etLoginPhone?.text?.length!! < 11) {
               ToastUtils.show("请输入您的手机号" )
               etLoginPhone?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
               return
           }
           // Only an exactly empty string is rejected, so a password of spaces passes.
           if (etLoginPassword?.getText().toString() == "") {
               ToastUtils.show("请输入您的密码")
               etLoginPassword?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
               return
           }

           // Tied to this activity's lifecycle, so the request is cancelled if the screen is
           // destroyed before it answers.
           lifecycleScope.launch {
               requestViewModel.loginAccountPasswordUrl(etLoginPhone?.text.toString(),etLoginPassword?.getText().toString()).onStart {

               }.onCompletion {

               }.catch {
                   // Any upstream failure ends here as a toast, collect never runs, and the user
                   // stays on this screen.
                   ToastUtils.show(it)
               }.collect { data ->
                   saveUserLoginInfo(data.data)
                   // This !! throws inside collect, which the catch above does not cover, because
                   // catch only handles upstream errors.
                   saveUserToken(data.data!!.token)
                   // Runs after the token is saved, outside this activity's lifecycleScope, so
                   // finish() below does not cancel it.
                   getInfo();
                   val map = HashMap<String, Any>()
                   map.put("action", "成功登陆")
                   UMBuriedPoint.point(this@LoginActivity, "login",map)
                   // Both branches call finish(), so pressing back does not return to login.
                   if(data.data!!.is_old_user){
                       //老用户进入主页，新用户先完善资料
                       HomeActivity.launch(this@LoginActivity,MineFragment::class.java)
                       finish()
                   }else{
                       ImproveInfoActivity.launch(this@LoginActivity)
                       finish()
                   }
               }
           }
        }
    }

    fun getInfo(){
        GlobalScope.launch {
            // Errors are dropped by the empty catch; on success the fetched profile overwrites the
            // login info saved during login.
            requestViewModel.userInfo().onStart() {

            }.onCompletion() {

            }.catch {

            }.collect(){ data ->
                Logger.d(data.data)
                saveUserLoginInfo(data.data)
            }


        }
    }
}
