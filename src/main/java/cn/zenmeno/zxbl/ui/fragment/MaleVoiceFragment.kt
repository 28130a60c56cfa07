/*
 * Lists the male voices from the template voice request, lets the user highlight one, preview it
 * with on-device speech synthesis, and save it as the chosen voice. The request flow fills the
 * adapter. A row click updates currentPosition and rebinds every row, and the adapter's convert
 * callback attaches the audition and select listeners only to the highlighted row. An audition
 * initializes the NativeNui engine with a JSON ticket and then starts synthesis. Engine events
 * drive the shared AudioPlayer, whose playOver releases the engine and restores the text colour;
 * onDestroy releases both again.
 */
package cn.zenmeno.zxbl.ui.fragment

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.app.TitleBarFragment
import cn.zenmeno.zxbl.help.getAliVoiceToken
import cn.zenmeno.zxbl.help.saveSelectVoice
import cn.zenmeno.zxbl.help.saveSelectVoiceId
import cn.zenmeno.zxbl.ui.activity.HomeActivity
import cn.zenmeno.zxbl.ui.adapter.VoicesItemAdapter
import cn.zenmeno.zxbl.uitls.aliyun.AudioPlayer
import cn.zenmeno.zxbl.uitls.aliyun.AudioPlayerCallback
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.viewmodel.getMsg
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.alibaba.idst.nui.CommonUtils
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeTtsCallback
import com.alibaba.idst.nui.NativeNui
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class MaleVoiceFragment : TitleBarFragment<HomeActivity>() {
    /**
     * Index of the highlighted row; it starts at 0, so the first voice can be auditioned or
     * selected before any click.
     */
    private var currentPosition = 0
    private val requestViewModel: RequestViewModel = RequestViewModel()
    internal var adapter = VoicesItemAdapter(null)

    private val rvVoiceList: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_voice_list) }
    override fun getLayoutId(): Int {
        return R.layout.fragment_male_voice
    }

    override fun initView() {
        // Runs in lifecycleScope so collection stops with the fragment; any failure is shown as a
        // toast, and only the male list of each result is appended.
        lifecycleScope.launch {
            requestViewModel.templateVoices().onStart {
            }.onCompletion {
            }.catch {
                toast(it.getMsg())
            }.collect {
                adapter.addData(it.data!!.male)
            }
        }
        adapter.setOnItemClickListener { _, _, position ->
            currentPosition = position
            // A full rebind is needed because both the old and the new highlighted rows change:
            // convert runs again and moves the listeners to the new row.
            adapter.notifyDataSetChanged()
        }
        adapter.setItemSelectedCallBack(object : VoicesItemAdapter.ItemSelectedCallBack {
            override fun convert(holder: BaseViewHolder, position: Int) {
                //选择并试听
                val llAudition = holder.getView<View>(R.id.ll_audition)
                val tvVoiceAudition = holder.getView<TextView>(R.id.tv_voice_audition)
                val btnSelect = holder.getView<Button>(R.id.btn_select)
                // Only the highlighted row gets listeners; every other row is just reset to white
                // text.
                if (position == currentPosition) {
                    llAudition.setOnClickListener {
                        showDialog()
                        // Greys the text for the running audition; auditionText lets playOver turn
                        // it white again.
                        tvVoiceAudition.setTextColor(Color.argb(0xFF, 0x77, 0x77, 0x77))
                        auditionText = tvVoiceAudition

                        var workPath = CommonUtils.getModelPath(requireContext())
                        // The engine is initialized on each audition with this row's speakerId as
                        // font_name, so the preview uses the clicked voice rather than an earlier
                        // one.
                        initialize(workPath, adapter.data[position].speakerId)
                        nuiTtsInstance.startTts("1", "", adapter.data[position].text)
                    }
                    btnSelect.setOnClickListener {
                        // Stores both the voice name and its id, then closes the host screen.
                        saveSelectVoice(adapter.data[position].speaker)
                        saveSelectVoiceId(adapter.data[position].speakerId)
                        finish()
                    }
                } else {
                    tvVoiceAudition.setTextColor(Color.WHITE)
                }
            }
        })
    }

    override fun initData() {
        rvVoiceList?.adapter = adapter
    }

    /**
     * A single engine instance is shared by every audition and released in both playOver and
     * onDestroy.
     */
    private val nuiTtsInstance = NativeNui(Constants.ModeType.MODE_TTS)

    /** The audition text greyed while its voice plays; white again once playback ends. */
    private var auditionText: TextView? = null
    private val mAudioTrack = AudioPlayer(object : AudioPlayerCallback {
        override fun playStart() {}
        override fun playOver() {
            nuiTtsInstance.tts_release()
            // The colour change is posted to the view because the player callback is not tied to
            // the UI thread; -1 is the same value as Color.WHITE.
            auditionText?.post { auditionText?.setTextColor(-1) }
        }
    })

    override fun onDestroy() {
        super.onDestroy()
        mAudioTrack.releaseAudioTrack()
        nuiTtsInstance.tts_release()
    }

    private fun initialize(path: String, voiceType: String): Int {
        // Registers the event, data and volume callbacks, then sets the voice and audio
        // parameters; it returns the engine's result code.
        val ret = nuiTtsInstance.tts_initialize(object : INativeTtsCallback{
            override fun onTtsEventCallback(event: INativeTtsCallback.TtsEvent, task_id: String, retCode: Int) {
                when (event) {
                    // START and RESUME start the player. END and ERROR both hide the progress
                    // dialog and mark the data as complete, so the player can finish and reach
                    // playOver.
                    INativeTtsCallback.TtsEvent.TTS_EVENT_START -> mAudioTrack.play()
                    INativeTtsCallback.TtsEvent.TTS_EVENT_END -> {
                        hideDialog()
                        mAudioTrack.isFinishSend(true)//数据发送完成了
                    }
                    INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL -> {}
                    INativeTtsCallback.TtsEvent.TTS_EVENT_PAUSE -> mAudioTrack.pause()
                    INativeTtsCallback.TtsEvent.TTS_EVENT_RESUME -> mAudioTrack.play()
                    INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR -> {
                        hideDialog()
                        mAudioTrack.isFinishSend(true)//数据发送完成了
                    }
                    else -> {}
                }
            }

            override fun onTtsDataCallback(info: String, infoLen: Int, data: ByteArray) {
                // Empty chunks are skipped; each non-empty chunk is queued on the player as it
                // arrives.
                if (data.isNotEmpty()) {
                    mAudioTrack.setAudioData(data)
                }
            }

            override fun onTtsVolCallback(vol: Int) {}
        }, genTicket(path), Constants.LogLevel.LOG_LEVEL_VERBOSE, true
        )

        nuiTtsInstance.setparamTts("font_name", voiceType)
        // The engine and the player both use 16000 Hz, so playback runs at the rate the audio was
        // synthesized.
        nuiTtsInstance.setparamTts("sample_rate", "16000")
        mAudioTrack.setSampleRate(16000)
        nuiTtsInstance.setparamTts("enable_subtitle", "1")
        return ret
    }

    /**
     * Puts the token from getAliVoiceToken and the model workspace path into a JSON ticket; on
     * JSONException the empty initial string is returned.
     */
    private fun genTicket(workpath: String): String {
        var ticket = ""
        try {
            val json = JSONObject()
            json.put("app_key", "YOUR_APP_KEY")
            json.put("token", getAliVoiceToken().toString())
            json.put("device_id", "empty_device_id")
            json.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1")
            json.put("workspace", workpath)
            json.put("mode_type", "2")
            ticket = json.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ticket
    }

    companion object {
        /**
         * Factory that returns a new instance with no arguments.
         */
        fun newInstance(): MaleVoiceFragment {
            return MaleVoiceFragment()
        }
    }
}
