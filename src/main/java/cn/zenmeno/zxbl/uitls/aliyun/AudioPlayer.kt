/*
 * Plays chunked 16-bit mono PCM through one streaming AudioTrack and one background thread.
 * Callers queue chunks with setAudioData and then call play. The thread writes queued chunks to
 * the track until the queue is empty after isFinishSend(true), then stops the track and calls
 * playOver. Shared state is guarded by lock. The playback thread counts as current only while
 * playThread still points at it, which is how stop ends it without a playOver.
 */
package cn.zenmeno.zxbl.uitls.aliyun

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * 播放语音合成返回的 16 位单声道 PCM 数据。
 * setAudioData 把数据排队，播放线程依次写入 AudioTrack；isFinishSend(true) 之后队列放完即回调 playOver。
 */
class AudioPlayer(private val callback: AudioPlayerCallback) {

    private var sampleRate = 16000
    private var audioTrack: AudioTrack? = null
    private val audioQueue = LinkedBlockingQueue<ByteArray>()
    private val lock = Object()

    @Volatile
    private var playThread: Thread? = null

    @Volatile
    private var finishSend = false

    @Volatile
    private var paused = false

    /**
     * 采样率变化时重建 AudioTrack
     */
    fun setSampleRate(rate: Int) {
        // Releasing also stops playback and drops queued data. The next play builds a track at the
        // new rate.
        if (rate != sampleRate) {
            releaseAudioTrack()
            sampleRate = rate
        }
    }

    fun setAudioData(data: ByteArray) {
        audioQueue.offer(data)
    }

    /**
     * true 表示合成数据已全部送达
     */
    fun isFinishSend(finish: Boolean) {
        finishSend = finish
    }

    /**
     * 开始播放，或从暂停处继续
     */
    fun play() {
        synchronized(lock) {
            val track = audioTrack ?: createAudioTrack().also { audioTrack = it }
            paused = false
            track.play()
            // This return leaves play itself, so resuming while a thread runs does not call
            // playStart again.
            if (playThread != null) return
            val thread = Thread({ playLoop(track) }, "audio_player")
            playThread = thread
            thread.start()
        }
        callback.playStart()
    }

    fun pause() {
        synchronized(lock) {
            paused = true
            audioTrack?.takeIf { it.state == AudioTrack.STATE_INITIALIZED }?.pause()
        }
    }

    /**
     * 停止播放并丢弃未播放的数据，不回调 playOver
     */
    fun stop() {
        // The join happens outside lock because playLoop takes lock before it ends. Holding lock
        // here could make the join wait out its full 500 ms.
        val thread: Thread?
        synchronized(lock) {
            thread = playThread
            playThread = null
            audioQueue.clear()
            finishSend = false
            paused = false
            // Pause and flush drop audio the track has buffered but not yet played.
            audioTrack?.takeIf { it.state == AudioTrack.STATE_INITIALIZED }?.let {
                it.pause()
                it.flush()
                it.stop()
            }
        }
        thread?.interrupt()
        thread?.join(500)
    }

    fun releaseAudioTrack() {
        stop()
        synchronized(lock) {
            audioTrack?.release()
            audioTrack = null
        }
    }

    private fun createAudioTrack(): AudioTrack {
        var bufferSize = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // At 16000 Hz the fallback is 3200 bytes.
        if (bufferSize <= 0) {
            // 100 ms of audio when the device reports no minimum.
            bufferSize = sampleRate * 2 / 10
        }
        return AudioTrack(
            AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM
        )
    }

    private fun playLoop(track: AudioTrack) {
        try {
            while (playThread === Thread.currentThread()) {
                if (paused) {
                    Thread.sleep(10)
                    continue
                }
                // Waiting at most 20 ms keeps the loop re-checking playThread. finishSend counts
                // only once a poll finds the queue empty, so every queued chunk is written first.
                val data = audioQueue.poll(20, TimeUnit.MILLISECONDS)
                if (data != null) {
                    track.write(data, 0, data.size)
                } else if (finishSend) {
                    break
                }
            }
        } catch (e: InterruptedException) {
            // Interrupted by stop, which has already reset the shared state.
            return
        }
        synchronized(lock) {
            // stop() took this thread's place: the playback was dropped, not finished.
            if (playThread !== Thread.currentThread()) return
            playThread = null
            finishSend = false
            // In streaming mode stop() lets the data already written play out.
            if (track.state == AudioTrack.STATE_INITIALIZED) track.stop()
        }
        callback.playOver()
    }
}
