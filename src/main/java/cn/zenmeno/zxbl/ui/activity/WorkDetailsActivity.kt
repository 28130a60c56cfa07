/*
 * Runs a voice conversation with a digital person: the screen loops an idle video, and while the
 * user holds the talk button, microphone audio goes through an AudioRecord into the NativeNui
 * speech recogniser. The final transcript is sent to the chat endpoint through RequestViewModel.
 * The reply is spoken by a second NativeNui instance in TTS mode through AudioPlayer while the
 * talking video plays, and playOver switches back to the idle video. initView must run before any
 * touch, because it starts the handler thread that startDialog posts to. The first granted touch
 * runs doInit and then initialize, guarded by mAuth. Membership level checks send users to
 * PayPageActivity and release both engines.
 */
package cn.zenmeno.zxbl.ui.activity

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.aop.Log
import cn.zenmeno.zxbl.aop.SingleClick
import cn.zenmeno.zxbl.app.AppActivity
import cn.zenmeno.zxbl.app.AppApplication
import cn.zenmeno.zxbl.entity.CallTemplateBen
import cn.zenmeno.zxbl.entity.DigitalManItemBen
import cn.zenmeno.zxbl.help.getAliVoiceToken
import cn.zenmeno.zxbl.help.getMemberLevel
import cn.zenmeno.zxbl.other.PermissionCallback
import cn.zenmeno.zxbl.uitls.aliyun.AudioPlayer
import cn.zenmeno.zxbl.uitls.aliyun.AudioPlayerCallback
import cn.zenmeno.zxbl.uitls.aliyun.Utils
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import cn.zenmeno.zxbl.widget.PlayerView
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.alibaba.idst.nui.AsrResult
import com.alibaba.idst.nui.CommonUtils
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeNuiCallback
import com.alibaba.idst.nui.INativeTtsCallback
import com.alibaba.idst.nui.KwsResult
import com.alibaba.idst.nui.NativeNui
import com.danikula.videocache.HttpProxyCacheServer
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.orhanobut.logger.Logger
import com.wang.avi.AVLoadingIndicatorView
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 * 数字人工作流程
 */
class WorkDetailsActivity : AppActivity(), INativeNuiCallback {

    companion object {

        /**
         * Extra key for the Serializable item, read back by initData through getSerializable.
         */
        private const val INTENT_KEY_IN_DATA = "url"

        @Log
        fun launch(context: Context, data: DigitalManItemBen) {
            val intent = Intent(context, WorkDetailsActivity::class.java)
            intent.putExtra(INTENT_KEY_IN_DATA, data)
            context.startActivity(intent)
        }

        /**
         * The invitation call opens its call template as an item that needs member level 2.
         * url, the proxied first video, only fills image_url, which this screen does not read.
         */
        @Log
        fun launch(context: Context, data: CallTemplateBen, url: String) = launch(context, DigitalManItemBen(data.id, url,
            data.video_url, data.video_talk_url, 1, 0, "", "", "", data.type, data.voice_params, 0, 0))

    }

    /**
     * Set in initData. It supplies the video URLs, the type and id sent with each chat,
     * voice_params as the TTS speaker and is_default for the level check.
     */
    private var detailDetail: DigitalManItemBen? = null
    /**
     * Built with a plain constructor, so each activity instance gets its own RequestViewModel.
     */
    private val requestViewModel = RequestViewModel()

    private val ivWorkDetail by lazy { findViewById<PlayerView>(R.id.iv_work_detail) }

    private val llHangUp by lazy { findViewById<Button>(R.id.ll_hang_up) }
    private val llTake by lazy { findViewById<Button>(R.id.ll_take) }
    private val loadingIndicator by lazy { findViewById<ProgressBar>(R.id.loading_indicator) }

    private val avi by lazy { findViewById<AVLoadingIndicatorView>(R.id.avi) }

    private val llTakeView by lazy { findViewById<View>(R.id.ll_take_view) }//tips
    private val llAiLoading by lazy { findViewById<View>(R.id.ll_ai_loading) }//ai语音output


    /**
     * Proxied URL of the idle video. localTakeUrl below holds the proxied talking video that plays
     * during TTS replies.
     */
    private var localUrl: String = ""
    var localTakeUrl: String = "" //本地接听视频
    private val mResultText by lazy { findViewById<TextView>(R.id.iat_text) }
    private var mContextText = "" //语音识别结果
    private var requestContext = ""

    private val SAMPLE_RATE = 16000
    /**
     * Bytes in one 20 ms frame: 20 ms × 2 bytes per 16-bit sample × 1 channel × 16000 / 1000 = 640
     * bytes. doInit sizes the AudioRecord buffer at four frames, 2560 bytes.
     */
    private val WAVE_FRAME_SIZE = 20 * 2 * 1 * SAMPLE_RATE / 1000
    /**
     * Counts permission grants since the last reset. Setup runs only when it reaches exactly 1.
     */
    var mAuth = 0


    /**
     * Hang up closes the screen. For the take button only the level 0 case is handled here, and
     * the talk flow itself lives in the touch listener set in initData. Unlike that listener, a
     * null level is not mapped to 0 here, so it does not open the payment page.
     */
    @SingleClick
    override fun onClick(view: View) {
        when (view) {
            llHangUp -> { //挂断
                finish()
            }

            llTake -> { // 接听

                if (getMemberLevel() == 0) {
                    releaseResources()
                    startActivity(Intent(this, PayPageActivity::class.java))
                    return
                }
            }

            else -> {}

        }
    }

    /**
     * Shows the loading indicator and hides the tips and AI-loading views until the first video
     * starts playing.
     */
    override fun initView() {
        loadingIndicator?.visibility = VISIBLE

        llTakeView?.visibility = GONE
        //挂断，接听
        setOnClickListener(llHangUp, llTake)
        CommonUtils.copyAssetsData(this)

        // Background thread that runs startDialog off the main thread. onDestroy quits it.
        mHandlerThread = HandlerThread("process_thread")
        mHandlerThread?.start()
        // Requires mHandlerThread to be started first, otherwise getLooper returns null and the !!
        // throws.
        mHandler = Handler(mHandlerThread!!.looper)
        llAiLoading?.visibility = GONE
    }

    /**
     * The second setVideoSource replaces the first, so the idle video localUrl is what plays after
     * each resume. The transcript text is cleared.
     */
    override fun onResume() {
        super.onResume()
        llTake?.visibility = VISIBLE
        ivWorkDetail?.setVideoSource(localTakeUrl)
        ivWorkDetail?.start()

        ivWorkDetail?.setVideoSource(localUrl)
        ivWorkDetail?.start()
        mResultText?.text = ""
    }

    override fun initData() {
        // Comes back null when the extra is missing. The proxy calls and chat parameters below
        // then get null fields.
        detailDetail = getSerializable(INTENT_KEY_IN_DATA) as DigitalManItemBen?
        //设置默认
        val proxy: HttpProxyCacheServer = AppApplication.getProxy(this)
        // HttpProxyCacheServer returns a local proxy URL, so the video is cached on disk while it
        // streams, and later plays reuse the cache.
        localUrl = proxy.getProxyUrl(detailDetail?.video_url)
        localTakeUrl = proxy.getProxyUrl(detailDetail?.video_talk_url)


        // onPlayStart clears the loading views and shows the tips. onPlayEnd restarts the current
        // source, so whichever video is set keeps looping.
        ivWorkDetail?.setOnPlayListener(object : PlayerView.OnPlayListener {
            override fun onPlayStart(view: PlayerView) {
                super.onPlayStart(view)
                runOnUiThread {
                    loadingIndicator?.visibility = GONE
                    llAiLoading?.visibility = GONE
                    llTakeView?.visibility = VISIBLE
                    avi?.hide()
                }
            }

            override fun onPlayEnd(view: PlayerView) {
                super.onPlayEnd(view)
                ivWorkDetail?.start()
                llTakeView?.visibility = VISIBLE
            }

        })

        // Runs on every touch event, including moves, so the permission request and level checks
        // repeat. Returning true consumes every event.
        llTake?.setOnTouchListener { v, event ->

            XXPermissions.with(this)
                .permission(Permission.RECORD_AUDIO)
                .request(object : PermissionCallback() {
                    override fun onGranted(permissions: List<String>, all: Boolean) {
                        // Permission is requested on every touch event, so this counter makes the
                        // SDK setup run only on the first grant. A denial or releaseResources resets
                        // it to 0, so the next grant runs the setup again.
                        mAuth++
                        if (mAuth == 1) {
                            CommonUtils.copyAssetsData(this@WorkDetailsActivity)
                            doInit()
                            val path = CommonUtils.getModelPath(this@WorkDetailsActivity)
                            initialize(path)
                        }
                    }

                    override fun onDenied(permissions: List<String>, never: Boolean) {
                        mAuth = 0
                        super.onDenied(permissions, never)
                    }

                })

            // Level 0, or none when logged out, is always sent to the payment page. Non-default
            // items also need level 2 or higher. The handler stops after opening the page, which
            // only the press opens.
            if ((getMemberLevel() ?: 0) == 0) {
                releaseResources()
                if (event?.action == MotionEvent.ACTION_DOWN) startActivity(Intent(this, PayPageActivity::class.java))
                return@setOnTouchListener true
            }

            // Default items skip the level 2 check and only need a non-zero level.
            if (detailDetail?.is_default == 1) {

            } else {
                if ((getMemberLevel() ?: 0) < 2) {
                    releaseResources()
                    if (event?.action == MotionEvent.ACTION_DOWN) startActivity(Intent(this, PayPageActivity::class.java))
                    return@setOnTouchListener true
                }
            }

            // The press vibrates briefly and starts recognition on the handler thread.
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                // MotionEvent.ACTION_DOWN按下事件
                vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                val pattern = longArrayOf(10, 10) // 静止10ms，震动10ms
                if (vibrator != null) {
                    vibrator!!.vibrate(pattern, -1)
                }
                // 长按开始

                startDialog()

            } else if (event != null && event.action == MotionEvent.ACTION_UP) {
                // 长按结束
                nuiInstance.stopDialog() //松开话筒
                requestContext = ""

                runOnUiThread {
                    llAiLoading?.visibility = VISIBLE
                    avi?.show()
                    llTake?.visibility = GONE
                }
            }
            true
        }
    }


    /**
     * Sends the transcript and speaks the answer. The coroutine runs in lifecycleScope, so it is
     * cancelled when the activity is destroyed. Any exception in the flow goes to catch, which
     * plays the retry prompt instead.
     */
    private fun sendChat(content: String) {

        lifecycleScope.launch {

            // If detailDetail is null, Kotlin's toString on null sends the literal text "null" for
            // type and id.
            requestViewModel.chatQueryDirectUrl(
                detailDetail?.type.toString(),
                detailDetail?.id.toString(),
                content
            )
                .onStart {
                }
                .onCompletion {
                }
                .catch {
                    reDictation()
                }.collect {
                    Logger.d(it.data?.content)
                    // An answer without content gets the retry prompt, as a failed request does.
                    if (it.data?.content.isNullOrEmpty()) {
                        reDictation()
                        return@collect
                    }
                    // Replies longer than 300 characters use tts_version "1", shorter ones "0".
                    if (it.data?.content?.length!! > 300) {
                        nuiTtsInstance.setparamTts("tts_version", "1")

                    } else {
                        nuiTtsInstance.setparamTts("tts_version", "0")

                    }

                    // Starts speech and switches to the talking video together. playOver in
                    // mAudioTrack later switches back to localUrl.
                    runOnUiThread {
                        nuiTtsInstance.startTts("1", "", it.data?.content)
                        ivWorkDetail?.setVideoSource(localTakeUrl)
                        ivWorkDetail?.start()
                    }

                }

        }

    }


    /**
     * Becomes true only when nuiInstance.initialize returns 0.
     */
    var mInit = false

    /**
     * 1.0 nui初始化
     */
    fun doInit() {
        val path = CommonUtils.getModelPath(this)
        // externalCacheDir can be null when external storage is unavailable, and the !! then
        // throws. The millisecond timestamp gives each setup its own dump folder.
        val debugPath = externalCacheDir!!.absolutePath + "/debug_" + System.currentTimeMillis()
        Utils.createDir(debugPath)
        // 16 kHz mono 16-bit PCM matches the sample_rate given to the SDK in genInitParams.
        mAudioRecorder =
            AudioRecord(
                MediaRecorder.AudioSource.DEFAULT,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                WAVE_FRAME_SIZE * 4
            )
        val ret: Int =
            nuiInstance.initialize(this, genInitParams(path, debugPath), Constants.LogLevel.LOG_LEVEL_VERBOSE, true)

        // A non-zero code leaves mInit false. The code is only logged, with its message, and
        // nothing is retried.
        if (ret == 0) {
            mInit = true
        } else {
            Logger.d("====>" + Utils.getMsgWithErrorCode(ret, "init"))
        }
    }


    private var nuiInstance = NativeNui()
    private var mAudioRecorder: AudioRecord? = null
    /**
     * Stays false in this file, so genParams omits the voice detection keys and the push-to-talk
     * release alone ends each utterance.
     */
    private val vadMode = AtomicBoolean(false)
    private var mFlag = false
    private var mHandler: Handler? = null
    private var mHandlerThread: HandlerThread? = null
    /**
     * Builds the recogniser's initialisation JSON. If getAliVoiceToken returns null, toString
     * sends the text "null" as the token. On a JSONException the result is an empty string.
     */
    private fun genInitParams(workpath: String, debugpath: String): String {
        var str = ""
        try {
            val nls_config = JSONObject()
            // 语音识别appKey
            nls_config.put("app_key", "YOUR_APP_KEY")
            // token
            nls_config.put("token", getAliVoiceToken().toString())
            nls_config.put("device_id", Utils.getDeviceId())
            nls_config.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1")
            // workspace，SDK工作目录
            nls_config.put("workspace", workpath)
            // debug_path，SDK工作时音频dump目录
            nls_config.put("debug_path", debugpath)
            nls_config.put("service_mode", "4")
            nls_config.put("sample_rate", "16000")

            nls_config.put("format", "opus")
            str = nls_config.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return str
    }


    /**
     * 事件回调
     * @param event     回调事件
     * @param kwsResult 唤醒结果
     * @param asrResult 识别结果
     */
    override fun onNuiEventCallback(
        event: Constants.NuiEvent?,
        i: Int,
        i1: Int,
        kwsResult: KwsResult?,
        asrResult: AsrResult?
    ) {
        // Results are parsed with Gson into a map, and payload.result becomes the transcript.
        // Because intermediate results are enabled, partial results overwrite mContextText, but
        // only EVENT_ASR_RESULT shows it and sends it to chat. Only JsonSyntaxException is caught
        // here.
        try {
            // An SDK error ends the turn with the spoken retry prompt, with or without a result.
            if (event == Constants.NuiEvent.EVENT_ASR_ERROR) reDictation()
            // Malformed result JSON throws JsonSyntaxException, which gets the retry prompt below.
            if (asrResult?.asrResult != null) {
                Logger.d("语音返回值" + asrResult.asrResult)
                val gson = Gson()
                val map: HashMap<String, Any> = HashMap()
                val asrFullText: HashMap<String, Any> = gson.fromJson(asrResult.asrResult, map.javaClass)
                if (asrFullText.toString() != "") {
                    val payload = asrFullText["payload"] as Map<*, *>
                    mContextText = payload["result"].toString()
                    if (event == Constants.NuiEvent.EVENT_ASR_RESULT) { // 识别结束
                        runOnUiThread {
                            mResultText?.text = mContextText
                            llTake?.visibility = GONE
                        }

                        // An empty final transcript gets the spoken retry prompt instead of a chat
                        // request.
                        if (mContextText == "") {
                            reDictation()
                        } else {
                            sendChat(mContextText)
                        }

                    } else if (event == Constants.NuiEvent.EVENT_ASR_ERROR) { // 错误
                        Logger.d("err:sdk错误")
                    }

                }
            }

        } catch (e: JsonSyntaxException) {
            reDictation()
        }

    }

    /**
     * Speaks a fixed retry prompt through TTS on the UI thread and plays the talking video.
     * playOver restores the idle video as it does after a normal reply.
     */
    fun reDictation() {

        runOnUiThread {
            nuiTtsInstance.startTts("1", "", "您说的什么，没有听清楚")
            ivWorkDetail?.setVideoSource(localTakeUrl)
            ivWorkDetail?.start()
        }
    }

    /**
     * 获取音频接口
     *
     * @param buffer 音频数据
     * @param len    音频数据长度
     * @return
     */
    override fun onNuiNeedAudioData(buffer: ByteArray, len: Int): Int {
        // Returns -1 when the recorder failed to initialise. Otherwise it returns the byte count
        // from read, which blocks until audio arrives.
        return if (mAudioRecorder!!.state != AudioRecord.STATE_INITIALIZED) {
            -1
        } else mAudioRecorder!!.read(buffer, 0, len)
    }

    /**
     * 录音状态变更回调
     *
     * @param audioState 当前录音机状态
     */
    override fun onNuiAudioStateChanged(audioState: Constants.AudioState?) {
        // Maps SDK audio states to recorder calls. After STATE_CLOSE releases the recorder it
        // cannot record again, and only the next doInit creates a new one.
        when (audioState) {
            Constants.AudioState.STATE_OPEN -> {
                mAudioRecorder?.startRecording()
            }

            Constants.AudioState.STATE_CLOSE -> {
                mAudioRecorder?.release()
            }

            Constants.AudioState.STATE_PAUSE -> {
                mAudioRecorder?.stop()
            }

            else -> {}
        }
    }

    /**
     * 录音音量大小回调
     *
     * @param v 音量大小
     */

    override fun onNuiAudioRMSChanged(v: Float) {
    }

    /**
     * 声纹事件回调
     *
     * @param i 码值
     */
    override fun onNuiVprEventCallback(i: Constants.NuiVprEvent?) {}


    //语音me震动
    private var vibrator: Vibrator? = null


    /*
    * SDK开始识别
    * */
    private fun startDialog() {
        // Posted to the handler thread, so mHandler must exist, which initView ensures. TYPE_P2T
        // keeps the dialog open until stopDialog on ACTION_UP.
        mHandler?.post {

            //语音配置信息
            val mode = Constants.VadMode.TYPE_P2T
            nuiInstance.setParams(genParams())
            val ret = nuiInstance.startDialog(mode, genDialogParams())
            if (ret != 0) {
                Utils.getMsgWithErrorCode(ret, "start")
            }
        }
    }

    /**
     * Always yields an empty JSON object, "{}".
     */
    private fun genDialogParams(): String {
        var params = ""
        try {
            val dialog_param = JSONObject()
            params = dialog_param.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return params
    }

    /**
     * With vadMode false the output holds only nls_config with enable_intermediate_result true,
     * plus service_type 0. With vadMode true it adds detection with a 10000 ms start-silence and
     * 800 ms end-silence limit.
     */
    private fun genParams(): String {
        var params = ""
        try {
            val nls_config = JSONObject()
            //是否返回中间识别结果
            nls_config.put("enable_intermediate_result", true)
            //是否开启VAD
            if (vadMode.get()) {
                nls_config.put("enable_voice_detection", true)
                nls_config.put("max_start_silence", 10000)
                nls_config.put("max_end_silence", 800)
            }
            val parameters = JSONObject()
            parameters.put("nls_config", nls_config)
            parameters.put("service_type", 0)
            params = parameters.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return params
    }

    /**
     * Separate engine instance in TTS mode, set up by initialize. mAudioTrack plays the PCM chunks
     * it produces.
     */
    private val nuiTtsInstance = NativeNui(Constants.ModeType.MODE_TTS)
    private val mAudioTrack = AudioPlayer(object : AudioPlayerCallback {
        override fun playStart() {
        }

        // Runs when playback finishes. It shows the take button again and switches the player back
        // to the idle video.
        override fun playOver() {
            runOnUiThread {
                llTake?.visibility = VISIBLE
                ivWorkDetail?.setVideoSource(localUrl)
            }
        }

    })
    /**
     * When true, each TTS chunk is also written to outputFile, which initialize opens and
     * TTS_EVENT_END closes.
     */
    private var bSavewav = false
    private var outputFile: OutputStream? = null

    /**
     * 2.0 nuittsone初始化
     */
    fun initialize(path: String): Int {
        val initCode = nuiTtsInstance.tts_initialize(object : INativeTtsCallback {
            override fun onTtsEventCallback(event: INativeTtsCallback.TtsEvent, task_id: String, ret_code: Int) {

                // Playback starts on the start event, and chunks arrive afterwards through
                // onTtsDataCallback.
                if (event == INativeTtsCallback.TtsEvent.TTS_EVENT_START) {
                    Logger.d(mAudioTrack)
                    mAudioTrack.play()
                } else if (event == INativeTtsCallback.TtsEvent.TTS_EVENT_END) {
                    // Marks the audio as complete, on end and on error alike, so the player can
                    // finish what it holds.
                    mAudioTrack.isFinishSend(true);
                    if (bSavewav) {
                        // 若文件保存，则需关闭文件
                        try {
                            outputFile?.close();
                        } catch (e: IOException) {
                            e.printStackTrace();
                        }

                    }

                } else if (event == INativeTtsCallback.TtsEvent.TTS_EVENT_PAUSE) {
                    // 调用pause接口的返回事件
                    mAudioTrack.pause();

                } else if (event == INativeTtsCallback.TtsEvent.TTS_EVENT_RESUME) {
                    // 调用resume接口的返回事件
                    mAudioTrack.play();

                } else if (event == INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR) {
                    mAudioTrack.isFinishSend(true);

                }
            }

            override fun onTtsDataCallback(info: String, info_len: Int, data: ByteArray) {
                // Empty chunks are skipped, so neither the player nor the file sees zero-length
                // writes.
                if (data.isNotEmpty()) {
                    mAudioTrack.setAudioData(data);

                    if (bSavewav) {
                        //当保存语音时，写入文件中
                        try {
                            outputFile?.write(data);
                        } catch (e: IOException) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            override fun onTtsVolCallback(volume: Int) {
            }

        }, genTicket(path), Constants.LogLevel.LOG_LEVEL_VERBOSE, true);

        //设置发音人
        nuiTtsInstance.setparamTts("font_name", detailDetail?.voice_params);
        nuiTtsInstance.setparamTts("sample_rate", "16000")

        mAudioTrack.setSampleRate(16000)
        //设置字幕开关
        nuiTtsInstance.setparamTts("enable_subtitle", "1");
        //当保存语音时，设置保存路径
        if (bSavewav) {
            try {
                outputFile = FileOutputStream("/sdcard/mit/tmp/test.pcm")
            } catch (e: IOException) {
                e.printStackTrace();
            }
        }

        return initCode
    }

    /**
     * Ticket for the TTS engine. It differs from genInitParams by using a fixed device_id, adding
     * mode_type and omitting the debug, format and sample-rate keys. On a JSONException it returns
     * an empty string.
     */
    private fun genTicket(workpath: String): String {
        var str = ""
        try {
            val nls_config = JSONObject()
            // 语音识别appKey
            nls_config.put("app_key", "YOUR_APP_KEY")
            // token
            nls_config.put("token", getAliVoiceToken().toString())
            nls_config.put("device_id", "empty_device_id")
            nls_config.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1")

            // workspace，SDK工作目录
            nls_config.put("workspace", workpath)
            nls_config.put("mode_type", "2")
            str = nls_config.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return str
    }


    /**
     * releaseResources runs after super.onDestroy. quitSafely lets startDialog tasks already due
     * finish before the thread stops, and the recognition engine is released last.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
        mHandlerThread?.quitSafely()
        nuiInstance.release()
    }

    /**
     * Runs both before opening the payment page and in onDestroy, so it can run twice on the same
     * instances. mAuth goes back to 0, so the next granted press sets the engines up again.
     */
    private fun releaseResources() {
        mAudioTrack.stop()
        mAudioTrack.releaseAudioTrack()
        // Releases the TTS engine without resetting nuiTtsInstance, so a later initialize reuses
        // the same object.
        nuiTtsInstance.tts_release()
        nuiInstance.stopDialog()
        mAuth = 0

    }

    override fun getLayoutId(): Int {
        // Layout that supplies every view looked up lazily above.
        return R.layout.work_details_activity
    }

}
