package com.example.locshare

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the app on the phone stand-in, with a fresh server stand-in, as the README's start does. */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneTest {
    lateinit var phone: Phone
    var screen = ""

    @Before fun launch() { phone = Phone(); screen = phone.launch() }
    @After fun close() = phone.close()

    fun run(vararg commands: String): String { commands.forEach { screen = phone.run(it) }; return screen }
    fun shows(vararg texts: String) = texts.forEach { assertTrue("$it\n$screen", it in screen) }
    fun hides(vararg texts: String) = texts.forEach { assertFalse("$it\n$screen", it in screen) }

    fun signUp(name: String) = run("tabRegister", "editUsername $name", "editPassword secret1", "editSecQ pet", "editSecA cat", "btnSubmit")
    fun logIn(name: String, password: String = "secret1") = run("editUsername $name", "editPassword $password", "btnSubmit")
    fun logOut() = run("btnLogout", "ok")
    fun consent() = run("checkConsent", "btnConsent")

    /** Runs an Api call and gives what reached its callback: the body, or "message|code". */
    fun call(request: (Api.Callback1<JSONObject>) -> Unit): String {
        var got = "nothing"
        request(object : Api.Callback1<JSONObject> {
            override fun onSuccess(v: JSONObject) { got = v.toString() }
            override fun onError(message: String, code: String) { got = "$message|$code" }
        })
        run("")
        return got
    }

    /** bob and alice become friends; alice is logged in. */
    fun friends() {
        signUp("bob"); logOut(); signUp("alice"); consent()
        run("editAddUsername bob", "btnAddFriend"); logOut()
        logIn("bob"); run("btnAccept"); logOut(); logIn("alice")
    }
}
