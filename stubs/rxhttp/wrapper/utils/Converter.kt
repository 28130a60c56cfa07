// Stand-in for the RxHttp library, written for this app: reads a response body as JSON with Gson.
package rxhttp.wrapper.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.Response
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.exception.ParseException

object Converter {
    private val gson = Gson()

    /** Reads the body as rawType<types...> (or rawType alone); a non-2xx answer throws HttpStatusCodeException. */
    @JvmStatic
    fun <T> convertTo(response: Response, rawType: Type, vararg types: Type): T {
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw HttpStatusCodeException(response, body)
        val type = if (types.isEmpty()) rawType else TypeToken.getParameterized(rawType, *types).type
        return gson.fromJson<T>(body, type) ?: throw ParseException("-1", "empty body", response)
    }
}
