/*
 * Walks the permission screen through refusal and grant, then runs sharing with simulated fixes
 * and a server outage. It checks the status line, the notification and what a friend's map shows;
 * the expected texts come from LocationService.Status.text and the permission hints.
 */
package com.example.locshare

import android.app.NotificationManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShareTest : PhoneTest() {

    @Test fun permissionScreenAsksAndShowsEachOutcome() {
        signUp("alice"); consent(); run("btnNext")
        run("btnPermBg"); shows("textPermHint: 请先允许定位权限，再申请后台定位。")
        run("btnPerm", "deny"); shows("textPermHint: 被拒绝了", "精确定位：未允许")
        run("btnPermDone"); shows("textPermHint: 需要定位和通知权限才能开始共享")
        run("btnPerm", "allow"); shows("textPermHint: 已允许。", "精确定位：已允许", "通知：已允许")
        assertTrue(PermissionHelper.canShare(phone.app)); assertFalse(PermissionHelper.isFullyGranted(phone.app))
        shadowOf(phone.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertFalse(PermissionHelper.canShare(phone.app))
        shadowOf(phone.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        run("btnPermBg", "allow", "btnBattery", "allow"); shows("后台定位：已允许", "忽略电池优化：已允许")
        assertTrue(PermissionHelper.isFullyGranted(phone.app))
        run("btnPermDone"); shows("== ShareActivity")
        shadowOf(phone.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // With notifications off, canShare is false, and the test expects the share screen to show
        // this within 30 seconds and send btnShare back to the permission screen.
        run("wait 30"); shows("textShareStatus: 需要定位和通知权限"); run("btnShare"); shows("== PermissionActivity")
    }

    @Test fun sharingReportsEachFixAndShowsTheConnection() {
        friends(); run("switchShare", "btnNext", "btnPerm", "allow", "btnPermSkip", "btnShare")
        shows("textShareStatus: 已连接，正在获取位置…", "-- 通知：位置共享 · 已连接")
        run("fix gps 31.23 121.47"); shows(" 上报 · GPS")
        run("fix network 31.24 121.48"); shows(" 上报 · 网络定位")
        // The upload fails with the server off, so connected turns false and that branch of
        // Status.text wins over the last report time.
        run("server off", "fix gps 31.25 121.49"); shows("textShareStatus: 已启动，但连接断开，正在重连…")
        run("server on", "fix gps 31.26 121.5"); shows("textShareStatus: 共享中 · ")
        // This puts the last report more than 180 000 ms in the past, so Status.text switches to
        // the whole-minutes line.
        run("wait 240"); shows("分钟没上报了")
        // bob never opened sharing to alice, so her map lists no bob.
        run("btnMap"); shows("== MapActivity", "好友位置"); hides("bob")
        run("back", "btnShare"); shows("textShareStatus: 未在共享"); hides("-- 通知")
        run("btnBackPair"); logOut(); logIn("bob"); shows("textFriendSub: 对方对你开放 · "); hides("暂无位置")
        // alice shared with bob, so her last reported fix, 31.26, 121.5, appears on his map.
        run("btnNext", "btnPerm", "allow", "btnPermSkip", "btnMap"); shows("alice：31.26, 121.5 · ")
    }

    @Test fun logOutStopsSharing() {
        signUp("alice"); consent(); run("btnNext", "btnPerm", "allow", "btnPermSkip", "btnShare", "btnBackPair")
        assertTrue(LocationService.isRunning(phone.app))
        logOut(); assertFalse(LocationService.isRunning(phone.app)); hides("-- 通知")
    }
}
