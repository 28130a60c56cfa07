// Stand-in for the RxHttp library, written for this app: a non-2xx answer; the message is its reason phrase, the localized message its status code (getCode reads it), result its body.
package rxhttp.wrapper.exception

import java.io.IOException
import okhttp3.Response

class HttpStatusCodeException(response: Response, val result: String) : IOException(response.message) {
    private val statusCode = response.code.toString()

    override fun getLocalizedMessage(): String = statusCode
}
