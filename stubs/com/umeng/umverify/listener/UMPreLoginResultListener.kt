// Stand-in written for this app: receives the result of pre-fetching the phone number for one-key sign-in.
package com.umeng.umverify.listener

interface UMPreLoginResultListener {
    fun onTokenSuccess(data: String)

    fun onTokenFailed(vendor: String, data: String)
}
