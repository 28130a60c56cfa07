// Stand-in for the RxHttp library, written for this app: parsers turning an OkHttp response into a value.
package rxhttp.wrapper.parse

import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Response
import rxhttp.wrapper.utils.Converter

interface Parser<T> {
    @Throws(IOException::class)
    fun onParse(response: Response): T
}

/**
 * [types] are the type arguments that a subclass gives its parser superclass
 * (`object : SomeParser<X>() {}` gives [X]), or the one type passed in.
 */
abstract class TypeParser<T> : Parser<T> {
    protected val types: Array<Type>

    protected constructor() {
        types = (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments
            ?: throw IllegalStateException("$javaClass must be a subclass that gives the type arguments")
    }

    protected constructor(type: Type) {
        types = arrayOf(type)
    }
}

/** Reads the whole body as the subclass's type argument. */
abstract class SimpleParser<T> protected constructor() : TypeParser<T>() {
    override fun onParse(response: Response): T = Converter.convertTo(response, types[0])
}
