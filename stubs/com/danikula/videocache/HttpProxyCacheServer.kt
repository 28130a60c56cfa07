// Stand-in written for this app: a video cache that serves a downloaded copy from context.cacheDir/video-cache once it is there.
package com.danikula.videocache

import android.content.Context
import android.net.Uri
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.Executors

class HttpProxyCacheServer(context: Context) {

    private val cacheDir = File(context.applicationContext.cacheDir, "video-cache")
    private val client = OkHttpClient()
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "video-cache").apply { isDaemon = true } }
    private val loading: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * The cached file's URI when the video is on disk, else [url] itself while it is downloaded in the background.
     */
    fun getProxyUrl(url: String?): String {
        if (url.isNullOrEmpty()) return ""
        if (!url.startsWith("http://") && !url.startsWith("https://")) return url
        val file = cacheFile(url)
        if (file.exists()) return Uri.fromFile(file).toString()
        if (loading.add(url)) {
            executor.execute {
                try {
                    download(url, file)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    loading.remove(url)
                }
            }
        }
        return url
    }

    private fun download(url: String, file: File) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) return
            cacheDir.mkdirs()
            val part = File(cacheDir, file.name + ".download")
            part.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
            // The finished copy appears under its final name in one step, so a half-written file is never served.
            if (!part.renameTo(file)) part.delete()
        }
    }

    private fun cacheFile(url: String): File {
        val hash = MessageDigest.getInstance("MD5").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val ext = Uri.parse(url).lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.length in 1..4 }
        return File(cacheDir, if (ext == null) hash else "$hash.$ext")
    }
}
