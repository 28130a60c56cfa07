/*
 * Receives AudioPlayer's start and finish notices; stop suppresses playOver.
 */
package cn.zenmeno.zxbl.uitls.aliyun

/**
 * 播放器状态回调，在播放线程上调用
 */
interface AudioPlayerCallback {
    fun playStart()

    fun playOver()
}
