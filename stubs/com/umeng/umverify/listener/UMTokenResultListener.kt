// Stand-in written for this app: receives the one-key sign-in results as JSON that UMTokenRet.fromJson reads.
package com.umeng.umverify.listener

interface UMTokenResultListener {
    fun onTokenSuccess(msg: String)

    fun onTokenFailed(msg: String)
}
