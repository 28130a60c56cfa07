/*
 * Wraps VideoView so callers set one OnPlayListener and receive prepared and completion events.
 * Playback errors are logged instead of shown.
 */
package cn.zenmeno.zxbl.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

import com.orhanobut.logger.Logger

/**
 * 视频播放控件：设置地址后 start() 播放，准备完成和播放结束时通知监听
 */
class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : VideoView(context, attrs, defStyleAttr) {

    private var listener: OnPlayListener? = null

    init {
        // The listener is read when each event fires, so it may be set or swapped after
        // construction.
        setOnPreparedListener { listener?.onPlayStart(this) }
        setOnCompletionListener { listener?.onPlayEnd(this) }
        // Handled here, so VideoView shows no error dialog.
        setOnErrorListener { _, what, extra ->
            Logger.e("视频播放失败 what=$what extra=$extra")
            // Returning true also means MediaPlayer skips the completion callback, so onPlayEnd
            // does not fire after an error.
            true
        }
    }

    /**
     * 切换视频地址；播放中切换时新视频准备好后接着播放
     */
    fun setVideoSource(url: String?) {
        if (url.isNullOrEmpty()) return
        setVideoPath(url)
    }

    fun setOnPlayListener(listener: OnPlayListener?) {
        this.listener = listener
    }

    interface OnPlayListener {
        /**
         * 视频准备完成，开始播放
         */
        fun onPlayStart(view: PlayerView) {}

        /**
         * 视频播放结束
         */
        fun onPlayEnd(view: PlayerView) {}
    }
}
