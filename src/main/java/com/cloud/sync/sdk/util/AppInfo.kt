/*
 * Caches the app's package name, its URL-encoded form and its version code in a process-wide
 * singleton; loadPackageInfo must run before the public properties hold real values.
 */
package com.cloud.sync.sdk.util

import android.content.Context
import android.os.Build
import java.net.URLEncoder

object AppInfo {
    private var packageName: String = ""

    var encodedPackageName: String = ""
        private set

    var versionCode: Long = 0
        private set

    @Suppress("DEPRECATION")
    internal fun loadPackageInfo(context: Context) {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        packageName = packageInfo.packageName
        encodedPackageName = URLEncoder.encode(packageName)

        // longVersionCode exists from API 28; older releases expose only the int versionCode,
        // widened here.
        versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
    }
}
