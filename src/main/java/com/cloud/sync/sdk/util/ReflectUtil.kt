package com.cloud.sync.sdk.util

import android.content.Context

object ReflectUtil {
    /**
     * Calls a static method and gives its result as text; "" when the call fails or gives null.
     */
    fun invokeStaticMethod(
        context: Context?,
        className: String,
        methodName: String,
        types: Array<Class<*>>,
        values: Array<Any>
    ): String {
        return try {
            // Without a context the class is loaded through this class's own loader.
            val loader = context?.classLoader ?: ReflectUtil::class.java.classLoader
            // getMethod finds public methods only; true runs the class's static initializers.
            val method = Class.forName(className, true, loader).getMethod(methodName, *types)
            // The null receiver is used because the method is static.
            method.invoke(null, *values)?.toString() ?: ""
        } catch (e: Exception) {
            Logger.warn("ReflectUtil") { "invoke $className.$methodName failed: $e" }
            ""
        }
    }
}
