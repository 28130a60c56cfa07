/*
 * Collects what a custom digital human needs: a photo picked from the device, a nickname, a
 * relation and a voice chosen on SelectVoiceActivity. create checks these fields in that order and
 * stops at the first missing one with a toast. When all are set, the photo is uploaded, the URL
 * the server returns is passed to templateCreate, and the screen closes on success. Each request
 * shows the loading dialog while it runs and shows a toast for any error.
 */
package cn.zenmeno.zxbl.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.Log
import cn.zenmeno.zxbl.aop.SingleClick
import cn.zenmeno.zxbl.app.AppActivity
import cn.zenmeno.zxbl.help.getSelectVoice
import cn.zenmeno.zxbl.help.getSelectVoiceId
import cn.zenmeno.zxbl.other.setDataToList
import cn.zenmeno.zxbl.other.setGlideRectangle
import cn.zenmeno.zxbl.viewmodel.getMsg

import com.hjq.toast.ToastUtils
import com.luck.picture.lib.entity.LocalMedia

import java.io.File
import java.io.IOException

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 *    desc   : 定制专属数字人：照片、昵称、关系与声音
 */
class CustomizedPageActivity : AppActivity() {

    companion object {

        @Log
        fun launch(context: Context) {
            context.startActivity(Intent(context, CustomizedPageActivity::class.java))
        }
    }

    private val ivPhoto: ImageView? by lazy { findViewById(R.id.iv_photo) }
    private val etNickname: EditText? by lazy { findViewById(R.id.et_nickname) }
    private val etRelation: EditText? by lazy { findViewById(R.id.et_relation) }
    private val llSelectVoice: View? by lazy { findViewById(R.id.ll_select_voice) }
    private val tvVoiceName: TextView? by lazy { findViewById(R.id.tv_voice_name) }
    private val btnCreate: Button? by lazy { findViewById(R.id.btn_create) }

    /** 选择的照片 */
    private val selectList = ArrayList<LocalMedia>()

    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity starts; a null uri, as when the picker is cancelled, leaves the current photo in
     * place.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { setPhoto(it) }
    }

    override fun getLayoutId(): Int {
        return R.layout.customized_page_activity
    }

    override fun initView() {
        setOnClickListener(ivPhoto, llSelectVoice, btnCreate)
    }

    override fun initData() {
    }

    override fun onResume() {
        super.onResume()
        // SelectVoiceActivity saves the chosen voice, so it shows here once the user is back.
        tvVoiceName?.text = getSelectVoice() ?: "请选择声音"
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view) {
            ivPhoto -> pickImage.launch("image/*")
            llSelectVoice -> SelectVoiceActivity.launch(this)
            btnCreate -> create()
        }
    }

    /**
     * The picked image is copied into the cache, because the upload reads a file path.
     */
    private fun setPhoto(uri: Uri) {
        // The extension comes from the content's MIME type and falls back to jpg when the type is
        // unknown or has no mapping; for example, image/png gives png.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri)) ?: "jpg"
        // The timestamp gives each pick a new file name, so an earlier copy is never overwritten.
        val file = File(cacheDir, "customized_photo_${System.currentTimeMillis()}.$extension")
        try {
            // A null stream is turned into an IOException so it takes the same failure path: a
            // toast, with the previous selection kept.
            val input = contentResolver.openInputStream(uri) ?: throw IOException("no stream for $uri")
            input.use { file.outputStream().use { output -> it.copyTo(output) } }
        } catch (e: IOException) {
            ToastUtils.show("照片读取失败")
            return
        }
        val media = LocalMedia()
        media.realPath = file.absolutePath
        // Clearing first means selectList only ever holds the latest pick.
        selectList.clear()
        selectList.add(media)
        ivPhoto?.setGlideRectangle(file.absolutePath)
    }

    private fun create() {
        val images = selectList.setDataToList()
        val nickname = etNickname?.text.toString().trim()
        val relation = etRelation?.text.toString().trim()
        val voiceParam = getSelectVoiceId()
        // The checks run in order, so when both the photo and the nickname are missing, only the
        // photo toast shows.
        when {
            images.isEmpty() || images[0] == "" -> ToastUtils.show("请选择照片")
            nickname == "" -> ToastUtils.show("请输入昵称")
            relation == "" -> ToastUtils.show("请输入与TA的关系")
            // isNullOrEmpty lets the compiler treat voiceParam as a non-null String in the else
            // branch.
            voiceParam.isNullOrEmpty() -> ToastUtils.show("请选择声音")
            else -> upLoadImage(images[0], nickname, relation, voiceParam)
        }
    }

    /**
     * Uploads the photo first; the server's address for it goes into templateCreate.
     */
    private fun upLoadImage(path: String, nickname: String, relation: String, voiceParam: String) {
        // lifecycleScope cancels the request when the activity is destroyed, and onCompletion also
        // runs on error and on cancellation, so hideDialog is called in every case.
        lifecycleScope.launch {
            requestViewMode.upLoadImage(path)
                .onStart { showDialog() }
                .onCompletion { hideDialog() }
                .catch { ToastUtils.show(it.getMsg()) }
                .collect {
                    // templateCreate runs in its own coroutine, started once for each value the
                    // upload flow emits.
                    templateCreate(it.data?.url.toString(), nickname, relation, voiceParam)
                }
        }
    }

    private fun templateCreate(imageUrl: String, nickname: String, relation: String, voiceParam: String) {
        lifecycleScope.launch {
            requestViewMode.templateCreate(imageUrl, nickname, relation, voiceParam)
                .onStart { showDialog() }
                .onCompletion { hideDialog() }
                .catch { ToastUtils.show(it.getMsg()) }
                .collect {
                    ToastUtils.show("创建成功")
                    finish()
                }
        }
    }
}
