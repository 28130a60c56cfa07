// Stand-in written for this app: the look of the one-key sign-in page, kept as set (no page is shown here).
package com.umeng.umverify.view

class UMAuthUIConfig private constructor() {
    var appPrivacyOne: Pair<String, String>? = null
        private set
    var appPrivacyColors: Pair<Int, Int>? = null
        private set
    var privacyState = false
        private set
    var checkboxHidden = false
        private set
    var statusBarColor = 0
        private set
    var statusBarUIFlag = 0
        private set
    var lightColor = false
        private set
    var authPageActIn: Pair<String, String>? = null
        private set
    var authPageActOut: Pair<String, String>? = null
        private set
    var vendorPrivacyPrefix = ""
        private set
    var vendorPrivacySuffix = ""
        private set
    var logoImgPath = ""
        private set
    var screenOrientation = 0
        private set

    class Builder {
        private val config = UMAuthUIConfig()

        fun setAppPrivacyOne(name: String, url: String) = apply { config.appPrivacyOne = name to url }
        fun setAppPrivacyColor(baseColor: Int, linkColor: Int) = apply { config.appPrivacyColors = baseColor to linkColor }
        fun setPrivacyState(checked: Boolean) = apply { config.privacyState = checked }
        fun setCheckboxHidden(hidden: Boolean) = apply { config.checkboxHidden = hidden }
        fun setStatusBarColor(color: Int) = apply { config.statusBarColor = color }
        fun setStatusBarUIFlag(flag: Int) = apply { config.statusBarUIFlag = flag }
        fun setLightColor(light: Boolean) = apply { config.lightColor = light }
        fun setAuthPageActIn(enter: String, exit: String) = apply { config.authPageActIn = enter to exit }
        fun setAuthPageActOut(enter: String, exit: String) = apply { config.authPageActOut = enter to exit }
        fun setVendorPrivacyPrefix(prefix: String) = apply { config.vendorPrivacyPrefix = prefix }
        fun setVendorPrivacySuffix(suffix: String) = apply { config.vendorPrivacySuffix = suffix }
        fun setLogoImgPath(path: String) = apply { config.logoImgPath = path }
        fun setScreenOrientation(orientation: Int) = apply { config.screenOrientation = orientation }
        fun create(): UMAuthUIConfig = config
    }
}
