package cn.zenmeno.zxbl.http.model

/**
 *    desc   : 统一接口数据结构
 */
open class HttpData<T> {

    /** 提示语 */
    val message: String? = null
}
