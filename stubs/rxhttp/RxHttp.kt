// Stand-in for the RxHttp library, written for this app: suspending requests and upload progress for Flow.
package rxhttp

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import rxhttp.wrapper.CallFactory
import rxhttp.wrapper.coroutines.Await
import rxhttp.wrapper.entity.Progress
import rxhttp.wrapper.entity.ProgressT
import rxhttp.wrapper.parse.Parser

/** Each await() sends the request once, without blocking, and parses the answer with [parser]. */
fun <T> CallFactory.toParser(parser: Parser<T>): Await<T> = object : Await<T> {
    override suspend fun await(): T = suspendCancellableCoroutine { continuation ->
        val call = newCall()
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                continuation.resumeWith(runCatching { response.use { parser.onParse(it) } })
            }
        })
    }
}

/** Hands progress items to [progress] and passes only results downstream. */
fun <T> Flow<ProgressT<T>>.onEachProgress(progress: suspend (Progress) -> Unit): Flow<T> = transform {
    val result = it.result
    if (result != null) emit(result) else progress(it)
}
