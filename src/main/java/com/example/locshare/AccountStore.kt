/*
 * Keeps the account state in the private "account" preferences file. Every property access reads
 * or writes that file directly, with no copy held in this object, so an AccountStore created later
 * in the same process sees what an earlier one wrote. Writes use apply, which returns before the
 * data reaches disk.
 */
package com.example.locshare

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 本机保存的账号信息（SharedPreferences）：服务器地址、会话令牌、用户、同意说明的记录。
 * 未设置的文字项都是空字符串。
 */
class AccountStore(context: Context) {

    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    var serverUrl by text("serverUrl")
    var token by text("token")
    var userId by text("userId")
    var username by text("username")

    var consentGiven: Boolean
        get() = prefs.getBoolean("consentGiven", false)
        set(v) = prefs.edit().putBoolean("consentGiven", v).apply()
    var consentAt: Long
        get() = prefs.getLong("consentAt", 0L)
        set(v) = prefs.edit().putLong("consentAt", v).apply()

    /**
     * Depends on the token alone; userId and username are not checked.
     */
    val isLoggedIn: Boolean get() = token.isNotEmpty()

    /** 退出登录：丢掉会话，保留服务器地址和同意记录。 */
    fun clearSession() {
        prefs.edit().remove("token").remove("userId").remove("username").apply()
    }

    private fun text(key: String) = object : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getString(key, "").orEmpty()
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) =
            prefs.edit().putString(key, value).apply()
    }
}
