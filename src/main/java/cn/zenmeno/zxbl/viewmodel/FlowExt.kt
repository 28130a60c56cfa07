/*
 * Collects a flow of BaseData responses and routes its lifecycle to four callbacks. onShowLoading
 * runs before the first request, onSuccess runs for each item, and onFailure receives upstream
 * errors.
 */
package cn.zenmeno.zxbl.viewmodel

import cn.zenmeno.zxbl.BaseData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

/**
 *
 * @Description:    Flow请求结果统一处理扩展
 */
suspend inline fun <reified T> Flow<BaseData<T>>.resultData(
    noinline onShowLoading: () -> Unit = {},
    noinline onSuccess: (BaseData<T>) -> Unit = {},
    noinline onHideLoading: () -> Unit = {},
    noinline onFailure: (Throwable) -> Unit = {}
) {
    // onCompletion sits above catch, so onHideLoading runs on success and failure before
    // onFailure. Exceptions thrown inside onSuccess are not caught.
    return this.onStart {
        //显示加载框
        onShowLoading()
    }.onCompletion {
        //隐藏加载框
        onHideLoading()
    }.catch {
        //请求失败的处理
        onFailure(it)
    }.collect {
        //请求成功的结果
        onSuccess(it)
    }
}
