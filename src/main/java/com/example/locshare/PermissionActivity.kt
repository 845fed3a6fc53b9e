/*
 * Lets the user grant what sharing needs and shows the result. The buttons fire system requests.
 * onRequestPermissionsResult, and onResume after the battery screen, turn the outcome into a hint,
 * and refreshStatus then redraws the four status lines. Done moves on to ShareActivity only when
 * PermissionHelper.canShare holds, Skip moves on regardless, and both finish this screen.
 */
package com.example.locshare

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/**
 * 权限设置页：定位和通知（必须），后台定位和忽略电池优化（可跳过）。
 * textPermStatus 显示四项现状，textPermHint 跟着最近一次申请的结果走。
 */
class PermissionActivity : AppCompatActivity() {

    private lateinit var textPermStatus: TextView
    private lateinit var textPermHint: TextView
    // 已经打开系统的电池优化请求，回到本页时看结果
    private var batteryAsked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        textPermStatus = findViewById(R.id.textPermStatus)
        textPermHint = findViewById(R.id.textPermHint)
        textPermHint.setText(R.string.perm_hint_idle)

        findViewById<TextView>(R.id.btnPerm).setOnClickListener {
            // Fine and coarse location are asked for together. Android 13 and later also need the
            // notification permission asked for at run time.
            val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms += Manifest.permission.POST_NOTIFICATIONS
            request(perms.toTypedArray())
        }
        findViewById<TextView>(R.id.btnPermBg).setOnClickListener {
            // 系统要求先有前台定位，才会弹后台定位的申请
            if (!PermissionHelper.hasFineLocation(this)) textPermHint.setText(R.string.perm_hint_need_fine)
            else request(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        }
        findViewById<TextView>(R.id.btnBattery).setOnClickListener {
            batteryAsked = true
            textPermHint.setText(R.string.perm_hint_requesting)
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
        findViewById<TextView>(R.id.btnPermSettings).setOnClickListener {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
        findViewById<TextView>(R.id.btnPermDone).setOnClickListener {
            if (PermissionHelper.canShare(this)) goShare() else textPermHint.setText(R.string.share_need_all)
        }
        findViewById<TextView>(R.id.btnPermSkip).setOnClickListener { goShare() }
    }

    override fun onResume() {
        super.onResume()
        // Reset before reading, so a later resume, such as coming back from app settings, leaves
        // the hint alone.
        if (batteryAsked) {
            batteryAsked = false
            textPermHint.setText(if (PermissionHelper.ignoresBatteryOptimizations(this)) R.string.perm_hint_ok
                                 else R.string.perm_hint_denied)
        }
        refreshStatus()
    }

    private fun request(perms: Array<String>) {
        textPermHint.setText(R.string.perm_hint_requesting)
        // Every request uses code 1, and the result handler does not look at it.
        ActivityCompat.requestPermissions(this, perms, 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Pairs permissions with results by index; a permission whose result is missing counts as
        // denied.
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        // Checked in order. If all are granted, the hint is ok. If any denied permission may still
        // get a rationale, which Android allows after a first refusal, the hint is denied.
        // Otherwise the system will no longer show its dialog, and the hint is no-dialog.
        textPermHint.setText(when {
            denied.isEmpty() -> R.string.perm_hint_ok
            // 系统不再弹框时，直接拒绝且不需要解释
            denied.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) } -> R.string.perm_hint_denied
            else -> R.string.perm_hint_no_dialog
        })
        refreshStatus()
    }

    private fun refreshStatus() {
        fun line(label: String, ok: Boolean) = label + if (ok) "：已允许" else "：未允许"
        textPermStatus.text = listOf(
            line("精确定位", PermissionHelper.hasFineLocation(this)),
            line("通知", PermissionHelper.hasNotifications(this)),
            line("后台定位", PermissionHelper.hasBackgroundLocation(this)),
            line("忽略电池优化", PermissionHelper.ignoresBatteryOptimizations(this))
        ).joinToString("\n")
    }

    private fun goShare() {
        // Finishing means back from ShareActivity does not return to this screen.
        startActivity(Intent(this, ShareActivity::class.java))
        finish()
    }
}
