/*
 * Covers the friend flow on the main screen: consent first, request with accept or reject between
 * two accounts, the share switch and removal. Each test builds its accounts through the UI and
 * checks the other side by logging in as the other user, since the phone holds one session at a
 * time.
 */
package com.example.locshare

import android.Manifest
import android.os.PowerManager
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FriendTest : PhoneTest() {

    @Test fun consentComesBeforeAddingFriends() {
        signUp("alice"); shows("checkConsent: [关]", "btnAddFriend: 按钮「发送好友申请」（不可用）")
        run("btnNext"); shows("banner: 请先阅读并勾选同意说明")
        consent(); hides("checkConsent", "（不可用）"); shows("banner: 还没有好友，输入对方的用户名加一下")
    }

    @Test fun requestThenAcceptMakesFriendsOnBothSides() {
        signUp("bob"); logOut(); signUp("alice"); consent()
        run("btnAddFriend"); shows("textAddStatus: 先填对方的用户名")
        run("editAddUsername nobody", "btnAddFriend"); shows("textAddStatus: 没有这个用户")
        run("editAddUsername bob", "btnAddFriend"); shows("textAddStatus: 已发送申请，等对方同意")
        logOut(); logIn("bob"); shows("textRequestName: alice 想加你为好友")
        run("btnAccept"); shows("textFriendName: alice", "textFriendSub: 对方还没对你开放位置"); hides("textRequestName")
        logOut(); logIn("alice"); shows("textFriendName: bob", "switchShare: [关]")
    }

    @Test fun rejectDropsTheRequestOnly() {
        signUp("bob"); logOut(); signUp("alice"); consent()
        run("editAddUsername bob", "btnAddFriend"); logOut(); logIn("bob")
        run("btnReject"); hides("textRequestName", "textFriendName"); shows("textFriendEmpty")
    }

    @Test fun theSwitchDecidesWhetherTheFriendSeesMe() {
        friends()
        run("switchShare"); shows("switchShare: [开]"); logOut(); logIn("bob"); shows("textFriendSub: 对方对你开放 · 暂无位置")
        logOut(); logIn("alice"); run("switchShare"); logOut(); logIn("bob"); shows("textFriendSub: 对方还没对你开放位置")
    }

    @Test fun aFailedSwitchIsPulledBackToTheServersState() {
        friends()
        // Logs bob in through Api directly, cutting his token out of the JSON text, so the
        // friendship can be removed while alice's screen still shows it.
        val bob = call { Api.login(AccountStore(phone.app).serverUrl, "bob", "secret1", it) }.substringAfter("\"token\":\"").substringBefore("\"")
        call { Api.removeFriend(AccountStore(phone.app).serverUrl, bob, AccountStore(phone.app).userId, it) }
        // The switch is flipped on a friendship that no longer exists, so the screen must drop the
        // friend and show the server's refusal.
        run("switchShare"); shows("textFriendEmpty", "banner: 你们还不是好友"); hides("switchShare")
    }

    @Test fun removeEmptiesBothLists() {
        friends()
        run("btnRemoveFriend", "ok"); shows("textFriendEmpty"); logOut(); logIn("bob"); shows("textFriendEmpty")
    }

    @Test fun nextStepOpensPermissionsUntilAllAreGranted() {
        signUp("alice"); consent()
        run("btnNext"); shows("== PermissionActivity"); run("back")
        // Grants everything directly, along with the battery exemption below, so btnNext goes
        // straight to ShareActivity.
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(phone.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(phone.app.packageName, true)
        run("btnNext"); shows("== ShareActivity")
    }
}
