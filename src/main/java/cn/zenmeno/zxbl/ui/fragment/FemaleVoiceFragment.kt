/*
 * Shows the female template voices in a list, lets the user hear a sample of one through the
 * speech engine, and saves the chosen voice. initView collects the voices into the adapter. A row
 * click moves the selection and redraws the list, and the adapter's convert callback attaches the
 * audition and select listeners to the selected row only. An audition initializes the engine with
 * that row's speakerId and starts synthesis. Engine callbacks send audio chunks to AudioPlayer,
 * whose playOver releases the engine and resets the highlighted text.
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

class FemaleVoiceFragment : TitleBarFragment<HomeActivity>() {
    /**
     * Index of the highlighted row. Because it starts at 0, the first voice is selected until the
     * user taps another row.
     */
    private var currentPosition = 0
    private val requestViewModel = RequestViewModel()
    var adapter = VoicesItemAdapter(null)

    private val rvVoiceList: RecyclerView? by lazy { findViewById(R.id.rv_voice_list) }
    override fun getLayoutId(): Int = R.layout.fragment_female_voice

    companion object {
        fun newInstance(): FemaleVoiceFragment {
            return FemaleVoiceFragment()
        }
    }

    override fun initView() {
        // Each response the flow emits appends its female list to the adapter. Errors go to a
        // toast instead, and the list stays as it was.
        lifecycleScope.launch {
            requestViewModel.templateVoices()
                .onStart {

                }
                .onCompletion {

                }
                .catch { e -> toast(e.getMsg()) }
                .collect { data ->
                    adapter.addData(data.data!!.female)
                }
        }

        // Redrawing every row makes convert run again for each one, so the listeners move to the
        // new row and the other rows go back to white text.
        adapter.setOnItemClickListener { _, _, position ->
            currentPosition = position
            adapter.notifyDataSetChanged()
        }

        adapter.setItemSelectedCallBack(object : VoicesItemAdapter.ItemSelectedCallBack {
            override fun convert(holder: BaseViewHolder, position: Int) {
                val llAudition = holder.getView<View>(R.id.ll_audition)
                val tvVoiceAudition = holder.getView<TextView>(R.id.tv_voice_audition)
                val btnSelect = holder.getView<Button>(R.id.btn_select)
                // Only the selected row gets audition and select listeners. Every other row is
                // just repainted white.
                if (position == currentPosition) {
                    llAudition.setOnClickListener {
                        showDialog()
                        // Greys the audition label while synthesis and playback run. playOver sets
                        // it back to white through auditionText.
                        tvVoiceAudition.setTextColor(Color.argb(255, 119, 119, 119))
                        auditionText = tvVoiceAudition
                        //获取模型路径
                        val workPath: String =
                            CommonUtils.getModelPath(requireContext())
                        // The engine is initialized again on each audition with this row's
                        // speakerId as font_name. This works because playOver released it after
                        // the previous sample.
                        initialize(workPath, adapter.data[position].speakerId)
                        //传入需要合成的文本信息
                        nuiTtsInstance.startTts(
                            "1",
                            "",
                            adapter.data[position].text
                        )
                    }
                    // Stores both the speaker name and its id, then closes the hosting screen.
                    btnSelect.setOnClickListener {
                        saveSelectVoice(adapter.data[position].speaker)
                        saveSelectVoiceId(adapter.data[position].speakerId)
                        finish()
                    }
                } else {
                    tvVoiceAudition.setTextColor(Color.argb(255, 255, 255, 255))
                }
            }
        })
    }

    override fun initData() {
        rvVoiceList?.adapter = adapter
    }

    /**
     * One engine instance in TTS mode is shared by every audition and released in playOver and
     * onDestroy.
     */
    private var nuiTtsInstance: NativeNui =
        NativeNui(Constants.ModeType.MODE_TTS)

    /** The audition text greyed while its voice plays; white again once playback ends. */
    private var auditionText: TextView? = null


    /**
     * The player is fed by onTtsDataCallback and started or paused by the engine's event callback.
     */
    private var mAudioTrack: AudioPlayer =
        AudioPlayer(object : AudioPlayerCallback {
            override fun playStart() {
                //播放开始回调
            }

            override fun playOver() {
                //播放结束回调，释放合成引擎
                nuiTtsInstance.tts_release()
                // post queues the color change onto the label's view thread rather than setting it
                // inside the player callback.
                auditionText?.post { auditionText?.setTextColor(Color.WHITE) }
            }
        })

    override fun onDestroy() {
        super.onDestroy()
        mAudioTrack.releaseAudioTrack()
        nuiTtsInstance.tts_release()
    }

    /**
     * 初始化语音合成器
     *
     * @param workpath 初始化路径
     * @param voiceType 发音人
     * @return 状态码
     */
    private fun initialize(workpath: String?, voiceType: String): Int {
        //初始化合成引擎
        var ret: Int = nuiTtsInstance.tts_initialize(object : INativeTtsCallback {
            override fun onTtsEventCallback(
                event: INativeTtsCallback.TtsEvent,
                task_id: String,
                ret_code: Int
            ) {
                //合成事件回调
                when (event) {
                    // Maps engine events to the player. Start and resume both start playback, and
                    // pause pauses it.
                    INativeTtsCallback.TtsEvent.TTS_EVENT_START -> {
                        mAudioTrack.play()
                    }
                    // Both END and ERROR mark the audio stream as finished and close the loading
                    // dialog, so a failed synthesis does not leave the dialog open.
                    INativeTtsCallback.TtsEvent.TTS_EVENT_END -> {
                        mAudioTrack.isFinishSend(true)
                        hideDialog()
                    }
                    INativeTtsCallback.TtsEvent.TTS_EVENT_PAUSE -> {
                        mAudioTrack.pause()
                    }
                    INativeTtsCallback.TtsEvent.TTS_EVENT_RESUME -> {
                        mAudioTrack.play()
                    }
                    INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR -> {
                        mAudioTrack.isFinishSend(true)
                        hideDialog()
                    }
                    else -> {}
                }
            }

            // Zero-length chunks are skipped, so only real audio reaches the player.
            override fun onTtsDataCallback(info: String, info_len: Int, data: ByteArray) {
                //合成音频数据回调，交给播放器播放
                if (data.size > 0) {
                    mAudioTrack.setAudioData(data)
                }
            }

            override fun onTtsVolCallback(vol: Int) {
                //返回合成音量
            }
        }, genTicket(workpath), Constants.LogLevel.LOG_LEVEL_VERBOSE, true)

        // 发音人设置
        nuiTtsInstance.setparamTts("font_name", voiceType)

        //设置采样率
        nuiTtsInstance.setparamTts("sample_rate", "16000")
        // The player rate has to match the sample_rate sent to the engine, which is 16000 in both
        // places. If one changed without the other, playback speed and pitch would be wrong.
        mAudioTrack.setSampleRate(16000)

        //是否生成字幕
        nuiTtsInstance.setparamTts("enable_subtitle", "1")
        return ret
    }

    /**
     * 生成初始化合成引擎所需的参数字符串，在 tts_initialize 时使用
     *
     * @param workpath workpath
     * @return ticket
     */
    private fun genTicket(workpath: String?): String {
        // If building the JSON throws a JSONException, the trace is printed and this empty ticket
        // is what tts_initialize receives.
        var ticket = ""
        try {
            val json = JSONObject()
            //账号appkey
            json.put("app_key", "YOUR_APP_KEY")
            //账号token
            json.put("token", getAliVoiceToken().toString())
            json.put("device_id", "empty_device_id")
            json.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1")
            json.put("workspace", workpath)
            json.put("mode_type", "2") //合成模式
            ticket = json.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ticket
    }
}
