/*
 * Sends a named analytics event with its parameter map through MobclickAgent, and uses an empty
 * map when none is given.
 */
package cn.zenmeno.zxbl.uitls

import android.content.Context

import com.umeng.analytics.MobclickAgent

import java.util.HashMap

class UMBuriedPoint {
    companion object {
        fun point(context: Context,action: String,map: Map<String,Any> = HashMap<String,Any>()){
            MobclickAgent.onEventObject(context,action,map)
        }
    }
}
