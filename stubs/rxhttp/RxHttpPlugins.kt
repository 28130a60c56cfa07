// Stand-in for the RxHttp library, written for this app: the shared OkHttpClient, debug log and header assembly.
package rxhttp

import android.util.Log
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import rxhttp.wrapper.param.Param

object RxHttpPlugins {
    private var client: OkHttpClient? = null
    private var debug = false
    private var onParamAssembly: ((Param<*>) -> Unit)? = null

    fun init(okHttpClient: OkHttpClient) = apply { client = okHttpClient }

    fun setDebug(debug: Boolean) = apply { this.debug = debug }

    /** Runs for every request before it is sent, e.g. to add common headers. */
    fun setOnParamAssembly(assembly: (Param<*>) -> Unit) = apply { onParamAssembly = assembly }

    internal fun assemble(param: Param<*>) {
        onParamAssembly?.invoke(param)
    }

    internal fun newCall(request: Request): Call {
        val okHttpClient = client ?: OkHttpClient().also { client = it }
        if (!debug) return okHttpClient.newCall(request)
        return okHttpClient.newBuilder().addInterceptor { chain ->
            Log.d("RxHttp", "--> ${chain.request().method} ${chain.request().url}")
            chain.proceed(chain.request()).also {
                Log.d("RxHttp", "<-- ${it.code} ${it.request.url}\n${it.peekBody(64 * 1024).string()}")
            }
        }.build().newCall(request)
    }
}
