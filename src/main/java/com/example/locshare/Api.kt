/*
 * Sends the app's JSON requests and delivers each outcome to a Callback1 on the main thread. Every
 * public call goes through send, which checks the base address, adds a Bearer header when a token
 * is given and posts a body when one is given. OkHttp runs the call on its own threads; the
 * response is read and parsed there, then handed over with onMain. Failures reach onError in three
 * ways: a base address that does not parse, a call that cannot connect or read, and a reply that
 * is not a 2xx JSON object.
 */
package com.example.locshare

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 服务器接口（JSON over HTTPS）。两个回调都在主线程上跑。
 * 失败时 onError 拿到服务器给的 error / code；网络不通时 code 是 NETWORK。
 */
object Api {

    /**
     * Each request ends in exactly one call to one of these two methods.
     */
    interface Callback1<T> {
        fun onSuccess(v: T)
        fun onError(message: String, code: String)
    }

    /**
     * One client serves every request. A connect that takes over 8 seconds, or a read that waits
     * over 12, ends in onFailure and so in code NETWORK.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** http / https 且有主机名时返回去掉末尾斜杠的地址，否则 null。 */
    fun normalizeBaseUrl(raw: String): String? {
        val s = raw.trim().trimEnd('/')
        return if (s.toHttpUrlOrNull() != null) s else null
    }

    fun login(base: String, username: String, password: String, cb: Callback1<JSONObject>) =
        send(base, "/api/login", null, JSONObject().put("username", username).put("password", password), cb)

    fun register(base: String, username: String, password: String, question: String, answer: String,
                 cb: Callback1<JSONObject>) =
        send(base, "/api/register", null, JSONObject().put("username", username).put("password", password)
            .put("question", question).put("answer", answer), cb)

    fun resetPassword(base: String, username: String, answer: String, newPassword: String, cb: Callback1<JSONObject>) =
        send(base, "/api/reset", null, JSONObject().put("username", username).put("answer", answer)
            .put("newPassword", newPassword), cb)

    fun me(base: String, token: String, cb: Callback1<JSONObject>) = send(base, "/api/me", token, null, cb)

    fun logout(base: String, token: String, cb: Callback1<JSONObject>) = send(base, "/api/logout", token, JSONObject(), cb)

    fun sendFriendRequest(base: String, token: String, username: String, cb: Callback1<JSONObject>) =
        send(base, "/api/friends/request", token, JSONObject().put("username", username), cb)

    fun respondFriend(base: String, token: String, fromUserId: String, accept: Boolean, cb: Callback1<JSONObject>) =
        send(base, "/api/friends/respond", token, JSONObject().put("fromUserId", fromUserId).put("accept", accept), cb)

    fun setShare(base: String, token: String, friendId: String, enabled: Boolean, cb: Callback1<JSONObject>) =
        send(base, "/api/friends/share", token, JSONObject().put("friendId", friendId).put("enabled", enabled), cb)

    fun removeFriend(base: String, token: String, friendId: String, cb: Callback1<JSONObject>) =
        send(base, "/api/friends/remove", token, JSONObject().put("friendId", friendId), cb)

    private fun send(base: String, path: String, token: String?, body: JSONObject?, cb: Callback1<JSONObject>) {
        val url = normalizeBaseUrl(base)?.let { (it + path).toHttpUrlOrNull() }
            ?: return onMain { cb.onError("服务器地址不合法", "NETWORK") }
        val req = Request.Builder().url(url)
        if (token != null) req.header("Authorization", "Bearer $token")
        // Without a body OkHttp sends a GET. This is why logout passes an empty JSONObject rather
        // than null: it is still sent as a POST.
        if (body != null) req.post(body.toString().toRequestBody(JSON))
        client.newCall(req.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) =
                onMain { cb.onError("连不上服务器：${e.message ?: "未知错误"}", "NETWORK") }

            override fun onResponse(call: Call, response: Response) {
                // The body is read, and the response closed, on OkHttp's thread inside use. An
                // empty or non-JSON body gives json = null instead of throwing.
                val (ok, json) = response.use {
                    it.isSuccessful to try { JSONObject(it.body?.string().orEmpty()) } catch (e: Exception) { null }
                }
                onMain {
                    // Success needs both a 2xx status and a JSON body, so a 200 with an HTML body
                    // still goes to onError. Otherwise the server's error and code fields are used
                    // when present and non-empty; a 502 with no JSON gives "服务器出错（HTTP 502）" and
                    // "HTTP_502".
                    if (ok && json != null) cb.onSuccess(json)
                    else cb.onError(json?.optString("error").orEmpty().ifEmpty { "服务器出错（HTTP ${response.code}）" },
                        json?.optString("code").orEmpty().ifEmpty { "HTTP_${response.code}" })
                }
            }
        })
    }

    private fun onMain(block: () -> Unit) {
        // Posting even from the main thread means a callback never runs inside the caller's own
        // call to send, including the bad-address case.
        Handler(Looper.getMainLooper()).post(block)
    }
}
