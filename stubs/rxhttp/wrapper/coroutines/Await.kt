// Stand-in for the RxHttp library, written for this app: a request whose answer is awaited.
package rxhttp.wrapper.coroutines

interface Await<T> {
    suspend fun await(): T
}
