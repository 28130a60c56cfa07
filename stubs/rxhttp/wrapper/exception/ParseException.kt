// Stand-in for the RxHttp library, written for this app: an answer that arrived but was refused by its parser.
package rxhttp.wrapper.exception

import java.io.IOException
import okhttp3.Response

class ParseException(val errorCode: String, message: String?, response: Response) : IOException(message)
