// Stand-in for the com.hjq.http (EasyHttp) library's listener, written for this app from its callers.
package com.hjq.http.listener

import okhttp3.Call

/**
 * Callbacks of one HTTP request: start, success with the parsed result, failure, end.
 */
interface OnHttpListener<T> {

    fun onStart(call: Call) {}

    fun onSucceed(result: T)

    fun onFail(e: Exception)

    fun onEnd(call: Call) {}
}
