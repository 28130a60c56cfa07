/*
 * Helpers for the speech SDK: directory creation, error text and a device identifier.
 */
package cn.zenmeno.zxbl.uitls.aliyun

import android.provider.Settings

import cn.zenmeno.zxbl.app.AppApplication

import java.io.File

/**
 * 语音 SDK 使用的工具方法
 */
object Utils {

    /**
     * 创建目录（含父目录），已存在或创建成功返回 true
     */
    fun createDir(path: String): Boolean {
        val dir = File(path)
        // Returns false when a plain file sits at the path, since isDirectory and mkdirs then both
        // fail.
        return dir.isDirectory || dir.mkdirs()
    }

    /**
     * 拼出 SDK 调用失败时的说明
     */
    fun getMsgWithErrorCode(code: Int, status: String): String {
        return "$status 失败，错误码：$code"
    }

    /**
     * 设备标识，取不到时为 "empty_device_id"
     */
    fun getDeviceId(): String {
        // The same fallback covers a missing application instance and an empty ANDROID_ID.
        val context = AppApplication.getInstance() ?: return "empty_device_id"
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return if (id.isNullOrEmpty()) "empty_device_id" else id
    }
}
