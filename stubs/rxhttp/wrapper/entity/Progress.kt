// Stand-in for the RxHttp library, written for this app: upload progress, and a flow item carrying progress or the result.
package rxhttp.wrapper.entity

open class Progress(val progress: Int, val currentSize: Long, val totalSize: Long)

class ProgressT<T> : Progress {
    /** The request's result; null for an item that only reports progress. */
    val result: T?

    constructor(progress: Int, currentSize: Long, totalSize: Long) : super(progress, currentSize, totalSize) {
        result = null
    }

    constructor(result: T) : super(100, -1, -1) {
        this.result = result
    }
}
