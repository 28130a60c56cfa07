/*
 * Lists the child voices from the template-voices request, lets the user pick one row, plays an
 * audition of that voice and saves the choice. The adapter's `convert` callback wires click
 * listeners only on the row at `currentPosition`. Auditioning initializes `nuiTtsInstance` with
 * the row's `speakerId` and starts synthesis of its text. Engine events and PCM chunks drive
 * `mAudioTrack`, and its `playOver` callback releases the engine and restores the greyed label.
 * Because of this, the engine is initialized again for every audition.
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

class ChildVoiceFragment : TitleBarFragment<HomeActivity>() {

    private val requestViewModel: RequestViewModel = RequestViewModel()
    var adapter: VoicesItemAdapter = VoicesItemAdapter(null)
    /**
     * Nullable lazy lookup, so the view is only resolved on first access in `initData`, after the
     * layout exists.
     */
    private val rvVoiceList: RecyclerView? by lazy { findViewById(R.id.rv_voice_list) }
    /**
     * A single engine instance for the fragment's lifetime; it is initialized before each audition
     * and released when playback ends or the fragment is destroyed.
     */
    private var nuiTtsInstance: NativeNui = NativeNui(Constants.ModeType.MODE_TTS)

    /** The audition text greyed while its voice plays; white again once playback ends. */
    private var auditionText: TextView? = null
    /**
     * 被选中的item position
     */
    private var currentPosition: Int = -1


    companion object {
        fun newInstance() = ChildVoiceFragment()
    }

    override fun getLayoutId(): Int = R.layout.fragment_child_voice

    override fun initView() {
        //模板音色，取儿童音色
        lifecycleScope.launch {
            // Collected on `lifecycleScope`, so collection stops with the lifecycle. Failures
            // become a toast, and each emission appends its `child` list, which must be non-null.
            requestViewModel
                .templateVoices()
                .onStart {

                }
                .onCompletion {

                }
                .catch {
                    toast(it.getMsg())
                }
                .collect {
                    adapter.addData(it.data!!.child)
                }
        }

        // Storing the position and rebinding every row makes `convert` run again, so the newly
        // chosen row gets its listeners and the other rows turn white.
        adapter.setOnItemClickListener { _, view, position ->
            currentPosition = position
            adapter.notifyDataSetChanged()
        }
        adapter.setItemSelectedCallBack(object : VoicesItemAdapter.ItemSelectedCallBack {

            override fun convert(holder: BaseViewHolder, position: Int) {
                val llAudition: View = holder.getView(R.id.ll_audition)
                val tvVoiceAudition: TextView = holder.getView(R.id.tv_voice_audition)
                val btnSelect: Button = holder.getView(R.id.btn_select)
                // Only the selected row is given audition and select actions; every other row just
                // has its audition text reset to white.
                if (position == currentPosition) {
                    // Shows the dialog and greys the label. The label is remembered so `playOver`
                    // can whiten it, then the engine is set up with the row's `speakerId` as
                    // `font_name` before synthesis of the row's `text` starts.
                    llAudition.setOnClickListener {
                        showDialog()
                        tvVoiceAudition.setTextColor(Color.argb(255, 119, 119, 119))
                        auditionText = tvVoiceAudition
                        initialize(CommonUtils.getModelPath(requireContext()), adapter.data[position].speakerId)
                        nuiTtsInstance.startTts("1", "", adapter.data[position].text);
                    }
                    // Persists both the speaker and its id, then closes the host activity.
                    btnSelect.setOnClickListener {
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
     * Registers the callbacks and ticket with verbose logging, then applies the voice and output
     * parameters; returns the engine's init code unchanged.
     */
    private fun initialize(path: String, voiceType: String): Int {

        val ret = nuiTtsInstance.tts_initialize(object : INativeTtsCallback {
            override fun onTtsEventCallback(event: INativeTtsCallback.TtsEvent, task_id: String, ret_code: Int) {
                // START and RESUME play, PAUSE pauses, and END and ERROR both tell the player no
                // more data is coming and hide the dialog.
                when (event) {
                    INativeTtsCallback.TtsEvent.TTS_EVENT_START -> {
                        mAudioTrack.play()
                    }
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

            override fun onTtsDataCallback(info: String, info_len: Int, data: ByteArray) {
                // Empty chunks are dropped; every other chunk is queued to the player as it
                // arrives.
                if (data.isNotEmpty()) {
                    mAudioTrack.setAudioData(data)
                }
            }

            override fun onTtsVolCallback(vol: Int) {

            }
        }, genTicket(path), Constants.LogLevel.LOG_LEVEL_VERBOSE, true)

        nuiTtsInstance.setparamTts("font_name",voiceType)
        // The engine and the player must use the same rate (16000 here), or the audio plays at the
        // wrong speed.
        nuiTtsInstance.setparamTts("sample_rate", "16000")
        mAudioTrack.setSampleRate(16000)
        nuiTtsInstance.setparamTts("enable_subtitle", "1")

        return ret;
    }

    /**
     * Builds the engine's JSON ticket from the workspace path and the stored token; on
     * `JSONException` it returns an empty string.
     */
    private fun genTicket(workpath: String): String {
        var ticket :String = ""
        try {
            var json = JSONObject()
            json.put("app_key", "YOUR_APP_KEY")
            json.put("token",getAliVoiceToken().toString())
            json.put("device_id", "empty_device_id");
            json.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1");
            json.put("workspace", workpath);
            json.put("mode_type", "2");

            ticket = json.toString()
        } catch (e: JSONException) {
            e.printStackTrace();
        }
        return ticket;
    }


    /**
     * When playback finishes, the engine is released, so the next audition must call `initialize`
     * again. The label reset is posted to the view's message queue.
     */
    private var mAudioTrack: AudioPlayer = AudioPlayer(object : AudioPlayerCallback {
        override fun playStart() {

        }

        override fun playOver() {
            nuiTtsInstance.tts_release()
            auditionText?.post { auditionText?.setTextColor(Color.WHITE) }
        }
    })

    /**
     * Frees the player's track and the engine when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mAudioTrack.releaseAudioTrack()
        nuiTtsInstance.tts_release()
    }
}
