/*
 * Maps each supported third-party platform to the package name of its client app.
 */
package cn.zenmeno.umeng

/**
 * 第三方平台及其客户端包名
 */
enum class Platform(val packageName: String) {
    WECHAT("com.tencent.mm")
}
