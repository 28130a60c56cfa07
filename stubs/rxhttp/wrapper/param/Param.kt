// Stand-in for the RxHttp library, written for this app: request parameters (query, JSON body, form/multipart) building OkHttp requests.
package rxhttp.wrapper.param

import com.google.gson.Gson
import java.io.File
import java.net.URLConnection
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

abstract class Param<P : Param<P>>(val url: String) {
    protected val params = LinkedHashMap<String, Any?>()
    private val headers = Headers.Builder()

    protected abstract val method: String

    @Suppress("UNCHECKED_CAST")
    protected fun self(): P = this as P

    /** A null value adds nothing. */
    fun addHeader(key: String, value: String?): P = self().also { if (value != null) headers.add(key, value) }

    fun addAll(map: Map<String, *>): P = self().also { params.putAll(map) }

    protected open fun httpUrl(): HttpUrl = url.toHttpUrl()

    protected abstract fun body(): RequestBody?

    fun buildRequest(): Request =
        Request.Builder().url(httpUrl()).headers(headers.build()).method(method, body()).build()
}

/** GET: the parameters go into the query. */
class NoBodyParam(url: String) : Param<NoBodyParam>(url) {
    override val method = "GET"

    override fun httpUrl(): HttpUrl = super.httpUrl().newBuilder().apply {
        params.forEach { (key, value) -> addQueryParameter(key, value?.toString()) }
    }.build()

    override fun body(): RequestBody? = null
}

/** POST with a body; an upload progress callback, when set, hears of every written percent. */
abstract class AbstractBodyParam<P : AbstractBodyParam<P>>(url: String) : Param<P>(url) {
    override val method = "POST"
    private var progressCallback: ((Int, Long, Long) -> Unit)? = null

    /** callback(percent, written bytes, total bytes) */
    fun setProgressCallback(callback: (Int, Long, Long) -> Unit): P = self().also { progressCallback = callback }

    protected abstract fun createBody(): RequestBody

    override fun body(): RequestBody {
        val body = createBody()
        val callback = progressCallback ?: return body
        return object : RequestBody() {
            override fun contentType() = body.contentType()

            override fun contentLength() = body.contentLength()

            override fun writeTo(sink: BufferedSink) {
                val total = contentLength()
                var written = 0L
                var percent = -1
                val counting = object : ForwardingSink(sink) {
                    override fun write(source: Buffer, byteCount: Long) {
                        super.write(source, byteCount)
                        written += byteCount
                        val now = if (total > 0) (written * 100 / total).toInt() else 0
                        if (now > percent) {
                            percent = now
                            callback(now, written, total)
                        }
                    }
                }.buffer()
                body.writeTo(counting)
                counting.flush()
            }
        }
    }
}

/** The parameters form one JSON object body. */
class JsonParam(url: String) : AbstractBodyParam<JsonParam>(url) {
    override fun createBody(): RequestBody =
        gson.toJson(params).toRequestBody("application/json; charset=utf-8".toMediaType())

    private companion object {
        val gson = Gson()
    }
}

/** The parameters are form fields; with setMultiForm or a file the body is multipart. */
class FormParam(url: String) : AbstractBodyParam<FormParam>(url) {
    private var multiForm = false
    private val files = ArrayList<Pair<String, File>>()

    fun setMultiForm(): FormParam = also { multiForm = true }

    fun addFile(key: String, file: File): FormParam = also { files.add(key to file) }

    override fun createBody(): RequestBody {
        if (!multiForm && files.isEmpty()) {
            return FormBody.Builder().apply { params.forEach { (key, value) -> add(key, value.toString()) } }.build()
        }
        return MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            params.forEach { (key, value) -> addFormDataPart(key, value.toString()) }
            files.forEach { (key, file) ->
                val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
                addFormDataPart(key, file.name, file.asRequestBody(type.toMediaType()))
            }
        }.build()
    }
}
