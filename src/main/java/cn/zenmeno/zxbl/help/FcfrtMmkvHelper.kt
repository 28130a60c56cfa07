/*
 * Process-wide key-value store over one private SharedPreferences file: init builds the instance
 * from the application context, and getInstance returns it. Strings are saved as they are, objects
 * as Gson JSON, and writing null removes the key. Calling getInstance before init throws
 * IllegalStateException.
 */
package cn.zenmeno.zxbl.help

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * 本地键值存储：字符串原样保存，对象以 JSON 保存；存入 null 即删除该键
 */
class FcfrtMmkvHelper private constructor(private val preferences: SharedPreferences) {

    private val gson = Gson()

    fun getString(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String?) {
        // Both branches use apply(), which changes the in-memory values at once and writes the
        // file in the background, so a get right afterwards already sees the new value.
        if (value == null) {
            preferences.edit().remove(key).apply()
        } else {
            preferences.edit().putString(key, value).apply()
        }
    }

    /**
     * 读出的 JSON 无法转成 clazz 时返回 null
     */
    fun <T> getObject(key: String, clazz: Class<T>): T? {
        val json = getString(key) ?: return null
        return try {
            gson.fromJson(json, clazz)
        } catch (e: JsonParseException) {
            null
        }
    }

    fun putObject(key: String, value: Any?) {
        putString(key, value?.let { gson.toJson(it) })
    }

    companion object {
        private const val FILE_NAME = "fcfrt_mmkv"

        @Volatile
        private var sInstance: FcfrtMmkvHelper? = null

        /**
         * 在 Application 创建时调用一次
         */
        fun init(context: Context) {
            sInstance = FcfrtMmkvHelper(
                context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            )
        }

        fun getInstance(): FcfrtMmkvHelper {
            return sInstance ?: throw IllegalStateException("FcfrtMmkvHelper.init() 未调用")
        }
    }
}
