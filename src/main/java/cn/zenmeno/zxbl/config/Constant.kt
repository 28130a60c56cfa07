/*
 * Holds the WeChat open platform AppID as a compile-time constant.
 */
package cn.zenmeno.zxbl.config

object Constant {
    // 微信开放平台 AppID
    const val APP_ID = "YOUR_WX_APP_ID"
}
