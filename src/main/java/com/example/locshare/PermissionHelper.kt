/*
 * Asks the system afresh on every call, with nothing cached. canShare is the minimum needed to
 * start, and isFullyGranted adds the two checks that keep sharing running in the background.
 */
package com.example.locshare

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** 共享需要的权限：定位和通知是必须的，后台定位和忽略电池优化让共享在后台不断。 */
object PermissionHelper {

    private fun granted(c: Context, permission: String) =
        ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED

    fun hasFineLocation(c: Context) = granted(c, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Before Android 13 there is no runtime notification permission, so only the app-level
     * notification switch counts.
     */
    fun hasNotifications(c: Context) =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(c, Manifest.permission.POST_NOTIFICATIONS)) &&
            NotificationManagerCompat.from(c).areNotificationsEnabled()

    fun hasBackgroundLocation(c: Context) =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) hasFineLocation(c)
        else granted(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    fun ignoresBatteryOptimizations(c: Context) =
        c.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(c.packageName)

    fun canShare(c: Context) = hasFineLocation(c) && hasNotifications(c)

    fun isFullyGranted(c: Context) = canShare(c) && hasBackgroundLocation(c) && ignoresBatteryOptimizations(c)
}
