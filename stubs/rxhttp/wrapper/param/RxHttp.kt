// Stand-in for the RxHttp library, written for this app: the request builders that the app's calls start from.
package rxhttp.wrapper.param

import java.io.File
import java.io.IOException
import okhttp3.Call
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.BodyParamFactory
import rxhttp.wrapper.CallFactory
import rxhttp.wrapper.parse.Parser

/** Takes full URLs. The plugins' param assembly runs once, when the request is first sent. */
open class RxHttp<P : Param<P>, R : RxHttp<P, R>>(open val param: P) : CallFactory {
    private var assembled = false

    @Suppress("UNCHECKED_CAST")
    protected fun self(): R = this as R

    fun addAll(map: Map<String, *>): R = self().also { param.addAll(map) }

    override fun newCall(): Call {
        synchronized(this) {
            if (!assembled) {
                assembled = true
                RxHttpPlugins.assemble(param)
            }
        }
        return RxHttpPlugins.newCall(param.buildRequest())
    }

    /** Sends the request on this thread and parses the answer. */
    @Throws(IOException::class)
    fun <T> execute(parser: Parser<T>): T = newCall().execute().use { parser.onParse(it) }

    companion object {
        @JvmStatic
        fun get(url: String) = RxHttpNoBodyParam(NoBodyParam(url))

        @JvmStatic
        fun postJson(url: String) = RxHttpJsonParam(JsonParam(url))

        @JvmStatic
        fun postForm(url: String) = RxHttpFormParam(FormParam(url))
    }
}

class RxHttpNoBodyParam(param: NoBodyParam) : RxHttp<NoBodyParam, RxHttpNoBodyParam>(param)

abstract class RxHttpAbstractBodyParam<P : AbstractBodyParam<P>, R : RxHttpAbstractBodyParam<P, R>>(
    override val param: P
) : RxHttp<P, R>(param), BodyParamFactory

class RxHttpJsonParam(param: JsonParam) : RxHttpAbstractBodyParam<JsonParam, RxHttpJsonParam>(param)

class RxHttpFormParam(param: FormParam) : RxHttpAbstractBodyParam<FormParam, RxHttpFormParam>(param) {
    fun setMultiForm(): RxHttpFormParam = also { param.setMultiForm() }

    fun addFile(key: String, file: File): RxHttpFormParam = also { param.addFile(key, file) }
}
