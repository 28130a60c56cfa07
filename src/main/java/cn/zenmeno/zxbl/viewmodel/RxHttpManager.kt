/*
 * Configures the shared RxHttp client and turns request failures into a numeric code and a
 * user-facing message. initRxHttp builds an OkHttp client with a file-backed cookie store and
 * 10-second timeouts, and adds device and token headers to each request. getMsg first asks
 * handleNetworkException for a string-resource message, then lets HTTP status, Gson and parse
 * errors replace it. If nothing fits, it falls back to the throwable's message and then its
 * toString. getCode reads its number from the status exception's localized message or the parse
 * error code.
 */
package cn.zenmeno.zxbl.viewmodel

import android.app.Application
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.app.AppApplication
import cn.zenmeno.zxbl.help.getUserToken
import com.google.gson.JsonSyntaxException
import com.orhanobut.logger.Logger
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.OkHttpClient
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.cookie.CookieStore
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.exception.ParseException
import rxhttp.wrapper.param.Param

fun initRxHttp(context: Application?, debug: Boolean){
    // With a null context, the parent directory is null, so the cookie file path is just
    // "RxHttpCookie", resolved relative to the working directory.
    val cookieStore = CookieStore(File(context?.externalCacheDir,"RxHttpCookie"))
    RxHttpPlugins
        .init(OkHttpClient.Builder()
            .cookieJar(cookieStore)
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)
            .build())
        .setDebug(debug)//调试开关
        .setOnParamAssembly { p->
            if(getUserToken()!=null) p?.addHeader("deviceType","android")?.addHeader("token",
                getUserToken()
            ) else p?.addHeader("deviceType","android")
        }
}
fun Throwable.show(){
    this.getMsg().show()
}

fun String.show(){

}

fun Throwable.getCode(): Int {
    // For example, a ParseException with errorCode "401" yields 401, while any other exception
    // type yields -1.
    val code: String? = when {
        // The localized message text is used as the code, so a number comes out only when that
        // text is all digits.
        this is HttpStatusCodeException -> {//这里不光是http协议的异常,一般为请求失败,如 4xx,5xx等
            localizedMessage
        }
        this is ParseException -> {
            errorCode
        }
        else -> {
            "-1"
        }
    }
    Logger.e(message.toString())
    if(message=="Unauthorized"){
    }

    // A null or non-numeric code ends up as -1.
    return try {
        code!!.toInt()
    }catch (e:Exception){
        -1
    }
}
fun Throwable.getMsg(): String {
    // The network message is the default, and the branches below overwrite it for their own
    // exception types.
    var err = handleNetworkException(this)

    if (this is HttpStatusCodeException) {
        val error = this.result
        Logger.e("result=====?${error}")
        getCode()
        err = error
    }
    else if (this is JsonSyntaxException) {//主要用于Gson解析异常
        err = "数据解析失败,请稍后再试"
    }else if (this is ParseException) {//自定义的一些网络异常,若上面无法满足您的需求,可自行在此处添加业务逻辑(包括对其它错误码的统一处理)
        err = this.message
        // A ParseException without a message still yields text through its errorCode.
        if(err==null) err = this.errorCode
    }
    if(err==null) err = this.message
    // toString never gives null, so the method always returns a string.
    if(err==null) err = this.toString()
    return err
}
private fun <T> handleNetworkException(throwable: T): String? {
    // Either a string resource id or -1 for "no message"
    val messageId = when {
        // An unknown host (no network) is told as a failed connection to the server.
        throwable is UnknownHostException -> {
            Logger.e("失败2222$throwable")
            R.string.txt_esky_service_exception
        }
        throwable is SocketTimeoutException -> R.string.txt_time_out_please_try_again_later
        throwable is TimeoutException -> R.string.txt_time_out_please_try_again_later
        throwable is ConnectException -> R.string.txt_esky_service_exception
        else -> -1
    }
    // If the application instance is null, the result is null and getMsg falls back to the
    // exception's message.
    return if(messageId==-1) null
    else AppApplication.getInstance()?.getString(messageId)
}
