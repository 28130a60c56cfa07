/*
 * Collects a nickname, a sex and a birth date from the user and submits them through
 * RequestViewModel.updateUser. Taps on the sex and birthday bars open a selection dialog and a
 * date dialog, whose callbacks write the chosen value into the bar's left text and, for sex, into
 * mSexType. The commit button checks the three fields in order, then starts a coroutine that
 * collects the update flow and, on an emitted value, opens HomeActivity and closes this screen.
 */
package cn.zenmeno.zxbl.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText

import androidx.lifecycle.lifecycleScope

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.Log
import cn.zenmeno.zxbl.app.AppActivity
import cn.zenmeno.zxbl.ui.dialog.DateDialog
import cn.zenmeno.zxbl.ui.dialog.SelectDialog
import cn.zenmeno.zxbl.ui.fragment.MineFragment
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.viewmodel.getMsg

import com.hjq.base.BaseDialog
import com.hjq.toast.ToastUtils
import com.hjq.widget.layout.SettingBar

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class ImproveInfoActivity : AppActivity() {

    /**
     * Created directly with the activity, so it lives exactly as long as this instance.
     */
    private val requestViewModel = RequestViewModel()

    companion object {

        @Log
        fun launch(context: Context) {
            context.startActivity(Intent(context, ImproveInfoActivity::class.java))
        }
    }


    /**
     * Each lazy lookup runs on first access, which must come after the layout from getLayoutId is
     * in place, or findViewById finds nothing.
     */
    private val sbSelectSex: SettingBar? by lazy {
        findViewById(R.id.sb_select_sex)
    }
    private val sbSelectBirthDay: SettingBar? by lazy {
        findViewById(R.id.sb_select_birth_day)
    }
    private val btnCommit: Button? by lazy {
        findViewById(R.id.btn_commit)
    }
    private val edUserNickName: EditText? by lazy {
        findViewById(R.id.ed_user_nick_name)
    }

    /**
     * The entries offered by the sex dialog, and the only strings onSelected maps to a code.
     */
    private val typeList = arrayListOf("男", "女")

    /**
     * Sex code sent to the server: 1 for the first entry of typeList, 2 for the second. It starts
     * at 1, but commit is blocked until a sex has been picked.
     */
    private var mSexType: Int = 1

    override fun getLayoutId() = R.layout.improve_info_activity

    override fun initView() {
        setOnClickListener(sbSelectSex, sbSelectBirthDay, btnCommit)
    }

    override fun initData() {

    }

    override fun onClick(view: View) {
        super.onClick(view)

        // Matches the clicked view by equality against the lazily found bars, so a bar that was
        // not found never matches.
        when (view) {
            sbSelectSex -> {
                SelectDialog.Builder(this)
                    .setList(typeList)
                    .setListener(object : SelectDialog.OnListener {

                        override fun onSelected(dialog: BaseDialog?, data: String) {
                            // Any other string leaves mSexType unchanged but is still shown in the
                            // bar.
                            if (data == "男") {
                                mSexType = 1
                            } else if (data == "女") {
                                mSexType = 2
                            }
                            sbSelectSex?.setLeftText(data)
                        }

                        override fun onCancel(dialog: BaseDialog?) {
                            super.onCancel(dialog)
                        }

                    })
                    .show()
            }

            sbSelectBirthDay -> {
                DateDialog.Builder(this)
                    .setTitle(getString(R.string.date_title))
                    .setConfirm(getString(R.string.common_confirm))
                    .setCancel(getString(R.string.common_cancel))
                    .setListener(object : DateDialog.OnListener {
                        override fun onSelected(
                            dialog: BaseDialog?,
                            year: Int,
                            month: Int,
                            day: Int
                        ) {
                            // Builds the text without zero padding, e.g. year 1990, month 5, day 7
                            // gives "1990-5-7". This same text is what commit submits as the birth
                            // date.
                            sbSelectBirthDay?.setLeftText("$year-$month-$day")
                        }

                        override fun onCancel(dialog: BaseDialog?) {
                            // 日期选择对话框取消了
                        }
                    })
                    .show()
            }

            btnCommit -> {
                // Only an empty field is rejected, so a nickname made of spaces passes. Each
                // failed check shakes the field, shows a toast and stops, so only the first
                // problem is reported.
                if (edUserNickName?.text.toString() == "") {
                    edUserNickName?.startAnimation(
                        AnimationUtils.loadAnimation(context, R.anim.shake_anim)
                    )
                    ToastUtils.show("请输入您的昵称")
                    return
                }
                // The bar counts as unset while its left text still equals this prompt string, and
                // onSelected replaces that text.
                if (sbSelectSex?.leftText.toString() == "请选择您的性别") {
                    sbSelectSex?.startAnimation(
                        AnimationUtils.loadAnimation(context, R.anim.shake_anim)
                    )
                    ToastUtils.show("请选择您的性别")
                    return
                }

                if (sbSelectBirthDay?.leftText.toString() == "请选择您的出生日期") {
                    sbSelectBirthDay?.startAnimation(
                        AnimationUtils.loadAnimation(context, R.anim.shake_anim)
                    )
                    ToastUtils.show("请选择您的出生日期")
                    return
                }

                // Only an emitted value leads away from this screen. Errors are shown, and the
                // form stays open.
                lifecycleScope.launch {
                    // The birthday is sent as the bar's displayed text, so its format is whatever
                    // onSelected wrote.
                    requestViewModel.updateUser(
                        edUserNickName?.text.toString(),
                        mSexType,
                        sbSelectBirthDay?.leftText.toString()
                    ).onStart {
                    }.onCompletion {
                    }.catch {
                        ToastUtils.show(it.getMsg())
                    }.collect {
                        ToastUtils.show("提交成功！")
                        // Passes MineFragment's class to HomeActivity, then finish removes this
                        // form from the back stack.
                        HomeActivity.launch(this@ImproveInfoActivity, MineFragment::class.java)
                        finish()
                    }
                }
            }
        }
    }
}
