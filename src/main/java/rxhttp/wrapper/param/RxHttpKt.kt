/*
 * Extension functions turn a request from a CallFactory or BodyParamFactory into one of three
 * things: a one-shot Await parsed into BaseData<T>, a Flow carrying that result, or a blocking
 * execute call. Every toFlowResponses variant calls toResponses as soon as it is invoked, before
 * any collection, and awaits the result inside the flow. Body-param variants register an upload
 * progress callback on param before awaiting, so progress items and the final result share one
 * channel. executeClass and executeList parse synchronously and may throw IOException.
 */
package rxhttp.wrapper.param

import cn.zenmeno.zxbl.BaseData
import cn.zenmeno.zxbl.config.ResponseParsers
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import rxhttp.onEachProgress
import rxhttp.toParser
import rxhttp.wrapper.BodyParamFactory
import rxhttp.wrapper.CallFactory
import rxhttp.wrapper.coroutines.Await
import rxhttp.wrapper.entity.Progress
import rxhttp.wrapper.entity.ProgressT
import rxhttp.wrapper.parse.SimpleParser

/**
 * `BaseData<T>` 的 `T` 可以是任意类型，比如：
 * BaseData<Student>
 * BaseData<ArrayList<String>>
 * BaseData<HashMap<String, String>>
 */

//============ toFlowResponses 函数 ===================================================================//
@Deprecated(
    "please use 'toFlow(progressCallback)' instead",
    level = DeprecationLevel.ERROR
)
/**
 * Deprecated at ERROR level, so calls no longer compile. Each progress report launches its own
 * coroutine in coroutine.
 */
fun <P : AbstractBodyParam<P>, R : RxHttpAbstractBodyParam<P, R>>
        RxHttpAbstractBodyParam<P, R>.upload(
    coroutine: CoroutineScope,
    progressCallback: suspend (progress: Progress) -> Unit
): R = this.apply {
    param.setProgressCallback { progress, currentPos, totalSize ->
        coroutine.launch {
            progressCallback(Progress(progress, currentPos, totalSize))
        }
    }
} as R

/**
 * The Await is built when this function runs, not when the flow is collected. Each collection
 * emits exactly one value.
 */
inline fun <reified T> CallFactory.toFlowResponses(): Flow<BaseData<T>> {
    val await = toResponses<T>()
    return flow {
        emit(await.await()) //请求结果发送给下游
    }
}

inline fun <reified T : Any> BodyParamFactory.toFlowResponses(
    capacity: Int = 1, noinline progress: suspend (progress: Progress) -> Unit
): Flow<BaseData<T>> {
    val await = toResponses<T>()
    return channelFlow {
        // The callback is set before await so that progress made while sending reaches the
        // channel. trySend never suspends.
        param.setProgressCallback { percent, currentSize, totalSize ->
            trySend(ProgressT<BaseData<T>>(percent, currentSize, totalSize))
        } //1、设置进度回调
        // The buffer keeps at most capacity items and drops the oldest. With capacity 1 and a busy
        // collector, three quick progress updates leave only the last one. The final result is
        // sent last, so it is never the dropped item.
        val value = await.await() //2、发送请求，并获取结果
        trySend(ProgressT(value)) //3、发送请求结果给下游
    }.buffer(capacity, BufferOverflow.DROP_OLDEST).onEachProgress(progress) //4、设置背压参数、监听进度
}

/**
 * Without onEachProgress, the collector receives every ProgressT itself and must tell progress
 * items apart from the one carrying the result.
 */
inline fun <reified T> BodyParamFactory.toFlowResponsesProgress(
    capacity: Int = 1
): Flow<ProgressT<BaseData<T>>> {
    val await = toResponses<T>()
    return channelFlow {
        param.setProgressCallback { percent, currentSize, totalSize ->
            trySend(ProgressT<BaseData<T>>(percent, currentSize, totalSize))
        } //1、设置进度回调
        val value = await.await() //2、发送请求，并获取结果
        trySend(ProgressT(value)) //3、发送请求结果给下游
    }.buffer(capacity, BufferOverflow.DROP_OLDEST) //4、设置背压参数
}

/**
 * This is the Class-based counterpart for callers that cannot use reified T.
 */
fun <T> CallFactory.toFlowResponses(type: Class<T>): Flow<BaseData<T>> {
    val await = toResponses(type)
    return flow {
        emit(await.await()) //请求结果发送给下游
    }
}

/**
 * This works the same way as the reified version, with the response type taken from type.
 */
fun <T : Any> BodyParamFactory.toFlowResponses(
    type: Class<T>,
    capacity: Int = 1, progress: suspend (progress: Progress) -> Unit
): Flow<BaseData<T>> {
    val await = toResponses(type)
    return channelFlow {
        param.setProgressCallback { percent, currentSize, totalSize ->
            trySend(ProgressT<BaseData<T>>(percent, currentSize, totalSize))
        } //1、设置进度回调
        val value = await.await() //2、发送请求，并获取结果
        trySend(ProgressT(value)) //3、发送请求结果给下游
    }.buffer(capacity, BufferOverflow.DROP_OLDEST).onEachProgress(progress) //4、设置背压参数、监听进度
}

fun <T> BodyParamFactory.toFlowResponsesProgress(
    type: Class<T>,
    capacity: Int = 1
): Flow<ProgressT<BaseData<T>>> {
    val await = toResponses(type)
    return channelFlow {
        param.setProgressCallback { percent, currentSize, totalSize ->
            trySend(ProgressT<BaseData<T>>(percent, currentSize, totalSize))
        } //1、设置进度回调
        val value = await.await() //2、发送请求，并获取结果
        trySend(ProgressT(value)) //3、发送请求结果给下游
    }.buffer(capacity, BufferOverflow.DROP_OLDEST) //4、设置背压参数
}

//============ executeClass 函数 ===================================================================//
@Throws(IOException::class)
inline fun <reified T : Any> RxHttp<*, *>.executeClass(): T {
    // The anonymous subclass records the concrete reified T in its generic superclass.
    return execute(object : SimpleParser<T>() {})
}

@Throws(IOException::class)
inline fun <reified T : Any> RxHttp<*, *>.executeList(): List<T> {
    // As in executeClass, reified T makes the list's element type concrete for the parser.
    return execute(object : SimpleParser<List<T>>() {})
}

//============ toResponses 函数 ===================================================================//
inline fun <reified T> CallFactory.toResponses(): Await<BaseData<T>> {
    // This relies on the same anonymous-subclass capture of T as executeClass. The overload below
    // passes the Class explicitly instead.
    return toParser(object : ResponseParsers<T>() {})
}

fun <T> CallFactory.toResponses(type: Class<T>): Await<BaseData<T>> {
    return toParser(ResponseParsers<T>(type))
}
