/*
 * Parses an OkHttp response into a BaseData wrapper whose payload type comes from the parser's
 * type arguments. A response whose code is not 200 is thrown as a ParseException instead of being
 * returned. Both constructors capture the current AccessControlContext.
 */
package cn.zenmeno.zxbl.config

import android.app.Application

import cn.zenmeno.zxbl.BaseData

import java.lang.reflect.Type
import java.security.AccessControlContext
import java.security.AccessController

import okhttp3.Response

import rxhttp.wrapper.exception.ParseException
import rxhttp.wrapper.parse.TypeParser
import rxhttp.wrapper.utils.Converter

open class ResponseParsers<T>:TypeParser<BaseData<T>> {
    private val context: AccessControlContext
    private var sInstance: Application? = null
    /**
     * Throws NullPointerException while sInstance is still null.
     */
    val instance: Application
        get() {
            return sInstance ?: throw NullPointerException("please inherit BaseApplication or call setApplication.")
        }

    protected constructor():super(){
        context = AccessController.getContext()
    }

    constructor(type: Type) : super(type){
        context = AccessController.getContext()
    }

    override fun onParse(response: Response): BaseData<T> {
        // Converter reads the body as BaseData, parameterised with the type arguments held by
        // TypeParser.
        val data: BaseData<T> = Converter.convertTo(response, BaseData::class.java, *types)
        // Any code other than 200 is reported as a parse failure
        if (data.code != 200) {
            // The numeric code becomes the exception's string code and msg its message.
            throw ParseException(data.code.toString(), data.msg, response)
        }
        return data
    }

}
