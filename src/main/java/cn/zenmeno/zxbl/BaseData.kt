package cn.zenmeno.zxbl

/**
 * 服务端统一返回结构：code 为 200 时成功，msg 为提示信息，data 为具体数据
 */
data class BaseData<T>(
    var code: Int = 0,
    var msg: String? = null,
    var data: T? = null
)
