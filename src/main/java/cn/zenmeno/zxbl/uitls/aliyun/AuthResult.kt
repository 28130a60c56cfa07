/*
 * Reads the Alipay auth fields from the map and splits result on & to find result_code.
 */
package cn.zenmeno.zxbl.uitls.aliyun

/**
 * 支付宝授权结果：Map 中的 resultStatus、result、memo，以及 result 里 "key=value&..." 形式的 result_code
 *
 * @param removeBrackets 为 true 时去掉 result 中取值两端的引号和花括号
 */
class AuthResult(rawResult: Map<String, String?>?, removeBrackets: Boolean) {

    val resultStatus: String? = rawResult?.get("resultStatus")
    val result: String? = rawResult?.get("result")
    val memo: String? = rawResult?.get("memo")
    val resultCode: String?

    init {
        val values = HashMap<String, String>()
        result?.split("&")?.forEach { pair ->
            val index = pair.indexOf('=')
            // index > 0 skips pieces without = or with an empty key, and a repeated key keeps its
            // last value. With removeBrackets, result_code="200" yields 200.
            if (index > 0) {
                var value = pair.substring(index + 1)
                if (removeBrackets) value = value.trim('"', '{', '}')
                values[pair.substring(0, index)] = value
            }
        }
        resultCode = values["result_code"]
    }

    override fun toString(): String {
        return "resultStatus={$resultStatus};memo={$memo};result={$result}"
    }
}
