/*
 * Drives sign-up, login, reset and logout through the screens and checks the status text each step
 * shows. The sign-up test also pins the order of the field checks: empty username first, then
 * password length, then question and answer, then a taken name.
 */
package com.example.locshare

import org.junit.Assert.assertEquals
import org.junit.Test

class AccountTest : PhoneTest() {

    @Test fun signUpReachesMainAndChecksItsFields() {
        signUp("alice"); shows("== MainActivity", "textWho: 你好，alice")
        logOut()
        run("tabRegister", "btnSubmit"); shows("textLoginStatus: 请填用户名")
        run("editUsername bob", "editPassword 12345", "btnSubmit"); shows("textLoginStatus: 密码至少 6 位")
        run("editPassword 123456", "editSecQ pet", "btnSubmit"); shows("textLoginStatus: 请填安全问题和答案")
        run("editUsername alice", "editSecA cat", "btnSubmit"); shows("textLoginStatus: 用户名已被占用")
    }

    @Test fun logInWithTheRightPasswordOnly() {
        signUp("alice"); logOut()
        logIn("alice", "wrong1"); shows("== LoginActivity", "textLoginStatus: 用户名或密码不对")
        logIn("alice"); shows("textWho: 你好，alice")
    }

    @Test fun resetNeedsTheAnswerThenTheNewPasswordLogsIn() {
        signUp("alice"); logOut()
        run("tabReset", "editUsername alice", "editSecA dog", "editPassword newpass", "btnSubmit")
        shows("textLoginStatus: 安全问题的答案不对")
        run("editSecA cat", "btnSubmit"); shows("textLoginStatus: 密码已重置，现在可以登录了", "btnSubmit: 按钮「登录」")
        logIn("alice", "newpass"); shows("textWho: 你好，alice")
    }

    @Test fun relaunchStaysLoggedInUntilTheServerForgetsTheToken() {
        signUp("alice")
        run("restart"); shows("== MainActivity", "你好，alice")
        // server new replaces the server with a new one that does not know the saved token, so the
        // relaunch falls back to LoginActivity.
        run("server new", "restart"); shows("== LoginActivity")
    }

    @Test fun logOutRevokesTheTokenAndKeepsServerAndConsent() {
        signUp("alice"); consent()
        val store = AccountStore(phone.app)
        val token = store.token
        logOut(); shows("== LoginActivity")
        assertEquals("" to true, store.token to store.consentGiven)
        // The token saved before logout is rejected, which shows logout revoked it on the server
        // and not only on the phone.
        assertEquals("登录已失效，请重新登录|UNAUTHORIZED", call { Api.me(store.serverUrl, token, it) })
    }
}
