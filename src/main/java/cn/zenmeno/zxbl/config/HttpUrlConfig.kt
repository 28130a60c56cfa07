/*
 * Holds the server base address, taken from the app.baseUrl system property or else a fixed
 * default.
 */
package cn.zenmeno.zxbl.config

object HttpUrlConfig {
    private var base_url = System.getProperty("app.baseUrl") ?: "http://app-server.example"
    /**
     * update and baseUrl both start as base_url but are separate vars, so reassigning one leaves
     * the other unchanged.
     */
    var update = base_url
    var baseUrl = base_url
}
