/*
 * Reads string values from the app's manifest meta-data. It uses the flags-object overload of
 * getApplicationInfo on Android 13+ and the int-flag overload below that. getBundleKey maps
 * absent, blank and unreadable values to null, which is what every caller's blank check relies on.
 */
package com.evtavan.plugins.pushnotifications

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

class Utils {
    companion object {
        private fun getBundle(context: Context): Bundle? {
            // Both branches request the same GET_META_DATA flag; API 33 added the
            // ApplicationInfoFlags overload, which takes a long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    val applicationInfo: ApplicationInfo = context.packageManager.getApplicationInfo(
                            context.packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                    )
                    return applicationInfo.metaData
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
            } else {
                try {
                    val applicationInfo: ApplicationInfo = context.packageManager.getApplicationInfo(
                            context.packageName, PackageManager.GET_META_DATA
                    )
                    return applicationInfo.metaData
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
            }
            // Reached only when the package lookup throws; metaData can also be null when the app
            // declares no meta-data.
            return null
        }

        fun getBundleKey(context: Context, key: String?): String? {
            val bundle = getBundle(context)
            // getString returns null when the key is absent or its value is not a String. For
            // example, a meta-data value written as plain digits is stored as a number and reads
            // as null here.
            val string: String? = bundle?.getString(key)
            // Blank strings are turned into null, so callers need to test only for null.
            return if (string?.isBlank() == false) {
                string
            } else {
                null
            }
        }
    }
}
