/*
 * Lets the user pick a report type, enter report content and a phone number, and submit them to
 * the server. initData fetches the available types into typeList. Tapping the selector row opens
 * SelectDialog over that list and writes the chosen type into tvReportType. The submit button
 * checks that content and phone are non-empty, then sends the three texts and closes the screen
 * once the request emits a result.
 */
package cn.zenmeno.zxbl.ui.activity

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.SingleClick
import cn.zenmeno.zxbl.app.AppActivity
import cn.zenmeno.zxbl.ui.dialog.SelectDialog
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.viewmodel.getMsg
import com.hjq.base.BaseDialog
import com.hjq.toast.ToastUtils
import com.orhanobut.logger.Logger
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class ProblemFeedbackActivity : AppActivity() {

    companion object

    /**
     * Written only by initData's collector and read only by the type selector.
     */
    private var typeList: ArrayList<String>? = null

    private val requestViewModel = RequestViewModel()

    /**
     * Each view is looked up once, on first access, and cached by the lazy delegate.
     */
    private val llSelectType: View by lazy { findViewById(R.id.ll_select_type) }
    private val btnReport: Button by lazy { findViewById(R.id.btn_report) }
    private val tvReportType: TextView? by lazy { findViewById(R.id.tv_report_type) }
    private val etReportContext: EditText? by lazy { findViewById(R.id.tv_report_context) }
    private val etPhone: EditText? by lazy { findViewById(R.id.et_phone) }

    override fun getLayoutId(): Int {
        return R.layout.problem_feed_back_activity
    }

    override fun initView() {
        // Routes taps on both views to onClick below.
        setOnClickListener(llSelectType, btnReport)
    }

    override fun initData() {
        // The collection runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch {
            requestViewModel.reportTypes()
                .onStart {  }
                .onCompletion {  }
                .catch { ToastUtils.show(it.getMsg()) }
                .collect { data ->
                    Logger.d(data.data)
                    val list = arrayListOf<String>()
                    // An empty or missing list from the server leaves typeList as it was.
                    if ((data.data?.size ?: 0) > 0) {
                        // Copies the elements in order, so three items fill indices 0 to 2.
                        for (i in 0 .. data.data!!.size - 1) list.add(i, data.data!![i])
                        typeList = list
                    }
                }
        }
    }

    @SingleClick
    override fun onClick(view: View) {
        // Compares against the cached view instances to tell the two buttons apart.
        if (view == llSelectType) {
            // Until the types have arrived there is nothing to pick from.
            SelectDialog.Builder(this)
                .setList(typeList ?: return)
                .setListener(object : SelectDialog.OnListener {
                    override fun onSelected(dialog: BaseDialog?, data: String) {
                        // The chosen text is what the submit request sends as the report type.
                        tvReportType?.text = data
                    }
                }).show()
        } else if (view == btnReport) {
            // Only a completely empty field is rejected, so text made only of spaces still passes.
            if(etReportContext?.text.toString() == "") {
                ToastUtils.show("请输入举报内容")
                return
            }
            // The phone number is checked only for emptiness, not for format.
            if(etPhone?.text.toString() == "") {
                ToastUtils.show("请输入手机号码")
                return
            }

            lifecycleScope.launch {
                // The type is whatever tvReportType shows at this moment, even if nothing was
                // picked.
                requestViewModel.report(tvReportType?.text.toString(),etReportContext?.text.toString(),etPhone?.text.toString())
                    .onStart {  }
                    .onCompletion {  }
                    .catch { ToastUtils.show(it.getMsg()) }
                    .collect {
                        ToastUtils.show("提交成功")
                        // The screen closes on the first value the request emits.
                        finish()
                    }
            }
        }
    }

    /**
     * Because onCancel has an empty default body, implementers only have to provide onSucceed.
     */
    interface OnRegisterListener {

        /**
         * 注册成功时回调
         */
        fun onSucceed(phone: String, password: String)

        /**
         * 注册取消时回调
         */
        fun onCancel() {}
    }
}
