/*
 * Sign-in screen that handles login, registration and password reset against a server whose base
 * URL comes from a built-in constant or a stored, user-entered value. onCreate binds the views,
 * settles the server URL and wires the tabs and the submit button. It goes straight to
 * MainActivity when AccountStore already reports a login. setMode changes which fields show and
 * what the button says, and submit reads the shared mode field to pick the Api request. On
 * success, onLoggedIn writes the token and user fields into AccountStore, and goMain then replaces
 * this screen.
 */
package com.example.locshare

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * 登录 / 注册 / 重置密码。
 *
 * - 当内置服务器地址非空：直接使用，不显示服务器地址一栏。
 * - 当内置为空：顶部多一行"服务器地址"（已自动填好上次填过的值），
 *   只需要填一次就记下了。
 */
class LoginActivity : AppCompatActivity() {

    /**
     * These are the three states the single form switches between; mode holds the current one and
     * starts as LOGIN.
     */
    private enum class Mode { LOGIN, REGISTER, RESET }
    private var mode = Mode.LOGIN

    private lateinit var store: AccountStore
    private lateinit var tabLogin: Button
    private lateinit var tabRegister: Button
    private lateinit var tabReset: Button
    private lateinit var editUsername: EditText
    private lateinit var editPassword: EditText
    private lateinit var boxPassword: LinearLayout
    private lateinit var boxSecurity: LinearLayout
    private lateinit var editSecQ: EditText
    private lateinit var editSecA: EditText
    private lateinit var textStatus: TextView
    private lateinit var btnSubmit: Button
    private lateinit var cardServer: View
    private lateinit var editServerUrl: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        store = AccountStore(this)

        tabLogin = findViewById(R.id.tabLogin);       tabRegister = findViewById(R.id.tabRegister)
        tabReset = findViewById(R.id.tabReset);       editUsername = findViewById(R.id.editUsername)
        editPassword = findViewById(R.id.editPassword); boxPassword = findViewById(R.id.boxPassword)
        boxSecurity = findViewById(R.id.boxSecurity);  editSecQ = findViewById(R.id.editSecQ)
        editSecA = findViewById(R.id.editSecA);        textStatus = findViewById(R.id.textLoginStatus)
        btnSubmit = findViewById(R.id.btnSubmit);      cardServer = findViewById(R.id.cardServer)
        editServerUrl = findViewById(R.id.editServerUrl)

        // 计算默认服务器地址：内置默认值优先 → 上次填过的 → 空（要求用户显式填）
        val builtIn = "https://locshare.example"
        // The literal here is non-empty, so each launch overwrites the stored URL with it and
        // hides the server card; the else branch only restores a saved URL into the field.
        if (builtIn.isNotEmpty()) {
            store.serverUrl = builtIn
            cardServer.visibility = View.GONE   // 用户看不到、不让改
        } else if (store.serverUrl.isNotEmpty()) {
            editServerUrl.setText(store.serverUrl)
        }

        tabLogin.setOnClickListener { setMode(Mode.LOGIN) }
        tabRegister.setOnClickListener { setMode(Mode.REGISTER) }
        tabReset.setOnClickListener { setMode(Mode.RESET) }
        btnSubmit.setOnClickListener { submit() }

        // A saved login skips the form entirely; otherwise LOGIN mode is applied so the tab
        // styles, field visibility and button text start out set.
        if (store.isLoggedIn) goMain() else setMode(Mode.LOGIN)
    }

    /**
     * Each call restyles all three tabs, so exactly one looks selected, and clears any earlier
     * status message.
     */
    private fun setMode(m: Mode) {
        mode = m
        styleTab(tabLogin, m == Mode.LOGIN)
        styleTab(tabRegister, m == Mode.REGISTER)
        styleTab(tabReset, m == Mode.RESET)
        // 显隐
        boxSecurity.visibility = if (m == Mode.LOGIN) View.GONE else View.VISIBLE
        // 安全问题题目：重置模式只显示答案
        editSecQ.visibility = if (m == Mode.RESET) View.GONE else View.VISIBLE
        btnSubmit.text = when (m) {
            Mode.LOGIN -> "登录"
            Mode.REGISTER -> "注册并登录"
            Mode.RESET -> "重置密码"
        }
        textStatus.text = ""
    }

    private fun styleTab(b: Button, on: Boolean) {
        // Resource id 0 removes the background, leaving an unselected tab plain.
        b.setBackgroundResource(if (on) R.drawable.bg_btn_primary else 0)
        b.setTextColor(ContextCompat.getColor(this,
            if (on) R.color.on_primary else R.color.text_secondary))
    }

    /**
     * A non-empty field is normalised and saved only when normalisation returns non-null; a null
     * result keeps the old stored value. An empty field, as when the card is hidden, just returns
     * what the store already holds.
     */
    private fun serverUrl(): String {
        val raw = editServerUrl.text.toString().trim()
        if (raw.isNotEmpty()) Api.normalizeBaseUrl(raw)?.let { store.serverUrl = it }
        return store.serverUrl
    }

    /**
     * The button is disabled before any request, and every branch re-enables it, including the
     * local validation failures, so taps while a request is pending do nothing.
     */
    private fun submit() {
        val base = serverUrl()
        if (base.isEmpty()) { textStatus.text = "请先填服务器地址"; return }
        val username = editUsername.text.toString().trim()
        if (username.isEmpty()) { textStatus.text = "请填用户名"; return }

        btnSubmit.isEnabled = false
        textStatus.text = "正在处理…"
        when (mode) {
            Mode.LOGIN -> {
                val pw = editPassword.text.toString()
                Api.login(base, username, pw, object : Api.Callback1<JSONObject> {
                    override fun onSuccess(v: JSONObject) { btnSubmit.isEnabled = true; onLoggedIn(v) }
                    override fun onError(message: String, code: String) {
                        btnSubmit.isEnabled = true; textStatus.text = message
                    }
                })
            }
            Mode.REGISTER -> {
                val pw = editPassword.text.toString()
                val sq = editSecQ.text.toString().trim()
                val sa = editSecA.text.toString().trim()
                // 提前给密码/安全信息的错误提示，不打扰后端
                if (pw.length < 6) { btnSubmit.isEnabled = true; textStatus.text = "密码至少 6 位" }
                else if (sq.isEmpty() || sa.isEmpty()) {
                    btnSubmit.isEnabled = true; textStatus.text = "请填安全问题和答案（忘记密码时用）"
                } else {
                    Api.register(base, username, pw, sq, sa, object : Api.Callback1<JSONObject> {
                        override fun onSuccess(v: JSONObject) { btnSubmit.isEnabled = true; onLoggedIn(v) }
                        override fun onError(message: String, code: String) {
                            btnSubmit.isEnabled = true; textStatus.text = message
                        }
                    })
                }
            }
            // Reset reuses the password field for the new password and sends only the security
            // answer, because setMode hides the question field in this mode. For example, a
            // five-character password such as "abc12" stops at the length check without any
            // network call.
            Mode.RESET -> {
                val sa = editSecA.text.toString().trim()
                val newPw = editPassword.text.toString()
                if (newPw.length < 6) { btnSubmit.isEnabled = true; textStatus.text = "新密码至少 6 位" }
                else Api.resetPassword(base, username, sa, newPw, object : Api.Callback1<JSONObject> {
                    override fun onSuccess(v: JSONObject) {
                        btnSubmit.isEnabled = true
                        // setMode clears the status text, so the success message has to be set
                        // after it; in the other order the message would be blanked.
                        setMode(Mode.LOGIN)
                        editPassword.setText("")
                        textStatus.text = "密码已重置，现在可以登录了"
                    }
                    override fun onError(message: String, code: String) {
                        btnSubmit.isEnabled = true; textStatus.text = message
                    }
                })
            }
        }
    }

    /**
     * optString returns an empty string for a missing key, and orEmpty covers a missing user
     * object, so an incomplete response stores blanks instead of throwing.
     */
    private fun onLoggedIn(v: JSONObject) {
        store.token = v.optString("token")
        val u = v.optJSONObject("user")
        store.userId = u?.optString("userId").orEmpty()
        store.username = u?.optString("username").orEmpty()
        goMain()
    }

    private fun goMain() {
        // finish removes this screen from the back stack, so pressing back in MainActivity does
        // not return to the form.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
