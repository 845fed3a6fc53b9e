/*
 * Lets a paired user start and stop location sharing through LocationService and shows the current
 * state on screen. onCreate binds the views and wires the buttons. After that, refreshUi rebuilds
 * all text and button state from the account store, the service's running state and the
 * permissions. It runs on create, on resume, after each toggle, and from a self-reposting ticker
 * every 30 seconds. The tickerRunning flag is shared by the ticker, onResume and onPause, so the
 * periodic refresh only happens between resume and pause.
 */
package com.example.locshare

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * 位置共享页面。
 *
 * 一个"开始/停止"按钮 + 一行状态 + 一行说明，另有去地图和返回配对页的按钮。
 * 共享中时每 30 秒刷新一次状态文字。
 *
 * 页面按钮/View 通过 findViewById 直接取引用。
 */
class ShareActivity : AppCompatActivity() {

    /**
     * Builds a new AccountStore on every call instead of keeping one, so toggleSharing and
     * refreshUi each take a single local copy for their reads.
     */
    private fun store() = AccountStore(this)

    private lateinit var textShareStatus: TextView
    private lateinit var btnShare: Button
    private lateinit var btnMap: Button
    private lateinit var textShareNote: TextView
    private lateinit var btnBackPair: Button

    /**
     * Each run re-posts itself 30 s later. The flag check ends the chain if a run still fires
     * after onPause has cleared it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!tickerRunning) return
            refreshUi()
            window.decorView.postDelayed(this, 30_000)
        }
    }
    private var tickerRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        textShareStatus = findViewById(R.id.textShareStatus)
        btnShare = findViewById(R.id.btnShare)
        btnMap = findViewById(R.id.btnMap)
        textShareNote = findViewById(R.id.textShareNote)
        btnBackPair = findViewById(R.id.btnBackPair)

        btnShare.setOnClickListener { toggleSharing() }
        btnMap.setOnClickListener {
            if (store().isLoggedIn) {
                startActivity(Intent(this, MapActivity::class.java))
            } else {
                Toast.makeText(this, "先配对才能看地图", Toast.LENGTH_SHORT).show()
            }
        }
        btnBackPair.setOnClickListener { finish() }

        refreshUi()
    }

    override fun onResume() {
        super.onResume()
        refreshUi()
        if (!tickerRunning) {
            tickerRunning = true
            // The first tick is delayed a full 30 s because refreshUi has just run above.
            window.decorView.postDelayed(ticker, 30_000)
        }
    }

    override fun onPause() {
        super.onPause()
        if (tickerRunning) {
            tickerRunning = false
            // Removing the queued callback stops status refreshes while the page is not visible.
            window.decorView.removeCallbacks(ticker)
        }
    }

    private fun isSharing(): Boolean = LocationService.isRunning(this)

    private fun toggleSharing() {
        val store = store()
        // Stopping is checked first, so a running share can be stopped even if pairing or
        // permissions have since been lost.
        if (isSharing()) {
            LocationService.stop(this)
            refreshUi()
            // The second refresh re-reads the running state 300 ms later, in case it had not yet
            // changed when the first refresh ran.
            btnShare.postDelayed({ refreshUi() }, 300)
            return
        }
        if (!store.isLoggedIn) {
            Toast.makeText(this, "先和对方配对", Toast.LENGTH_SHORT).show()
            return
        }
        // This check can be reached even with permissions missing, because refreshUi keeps the
        // button enabled for any paired user.
        if (!PermissionHelper.canShare(this)) {
            Toast.makeText(this, "需要定位和通知权限才能开始共享", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, PermissionActivity::class.java))
            return
        }
        LocationService.start(this)
        refreshUi()
        btnShare.postDelayed({ refreshUi() }, 400)
    }

    private fun refreshUi() {
        val store = store()
        val sharing = isSharing()
        val fine = PermissionHelper.hasFineLocation(this)
        val notif = PermissionHelper.hasNotifications(this)

        // Branch order sets precedence: a running share shows live status even if notifications
        // were revoked, and being unpaired is reported before missing permissions.
        if (sharing) {
            textShareStatus.text = LocationService.Status.text(System.currentTimeMillis())
            textShareNote.text = "通知栏显示的是同一份状态。任何时候点上面的按钮可以停止。"
        } else if (!store.isLoggedIn) {
            textShareStatus.text = "还没有配对"
            textShareNote.text = "回到上一页配对后再来。"
        } else if (!fine || !notif) {
            textShareStatus.text = "需要定位和通知权限"
            textShareNote.text = "点下面的按钮去开权限。"
        } else {
            textShareStatus.text = getString(R.string.share_stopped)
            textShareNote.text = "重启手机后不会自动恢复共享，需要你手动点「开始共享」。"
        }

        // Starting needs pairing; without both permissions the button opens the permission page.
        // A running share keeps the button enabled so it can be stopped.
        val canStart = store.isLoggedIn
        // For example, a user who is paired but lacks permissions gets an enabled button whose tap
        // opens PermissionActivity, while an unpaired user who is not sharing gets a disabled one.
        btnShare.isEnabled = canStart || sharing
        btnShare.text = getString(if (sharing) R.string.share_stop else R.string.share_start)
        // Only the background differs between the two states; the text colour is the same in both
        // branches.
        if (sharing) {
            btnShare.setBackgroundResource(R.drawable.bg_btn_danger_solid)
            btnShare.setTextColor(ContextCompat.getColor(this, R.color.on_primary))
        } else {
            btnShare.setBackgroundResource(R.drawable.bg_btn_primary)
            btnShare.setTextColor(ContextCompat.getColor(this, R.color.on_primary))
        }

        // 地图按钮只在配对成功后可用
        btnMap.isEnabled = store.isLoggedIn
    }
}
