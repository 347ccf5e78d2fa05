package com.cloud.sync.sdk.util

import android.content.Context

object SystemPropertyUtil {
    /**
     * get system property
     */
    fun getSystemProperty(context: Context?, key: String): String {
        // SystemProperties is reached by reflection and called as the static get(String).
        val requestTypes = arrayOf<Class<*>>(String::class.java)
        val requestValues = arrayOf<Any>(key)
        return ReflectUtil.invokeStaticMethod(context, "android.os.SystemProperties", "get", requestTypes, requestValues)
    }
}
