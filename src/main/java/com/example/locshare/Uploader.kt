/*
 * Sends one location fix as a JSON POST to the server's /api/loc endpoint through a single OkHttp
 * client per instance. sendLocation normalizes the base URL with Api and returns quietly if that
 * yields null or the token is empty. Otherwise it builds the body and enqueues the call without
 * blocking. The OkHttp callback records the outcome in lastOk and passes it to the listener.
 * Reports dropped before sending leave lastOk unchanged and never reach the listener.
 */
package com.example.locshare

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * OkHttp POST to <serverUrl>/api/loc with Authorization bearer.
 *
 * Uploads are fire-and-forget; the outcome is reported through [Listener].
 */
class Uploader(
    private val serverUrl: String,
    private val token: String,
    private val listener: Listener
) {
    companion object {
        private const val TAG = "LocShare/Uploader"
    }

    interface Listener {
        fun onResult(ok: Boolean)
    }

    /**
     * With retryOnConnectionFailure enabled, OkHttp may silently retry some connection-level
     * failures before onFailure is reported.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Marked volatile because it is written on OkHttp's callback thread and may be read from
     * others. It holds only the latest completed request's result and is false until one succeeds.
     */
    @Volatile var lastOk: Boolean = false
        private set

    fun sendLocation(
        lat: Double,
        lng: Double,
        acc: Float,
        speed: Float,
        heading: Float,
        ts: Long,
        source: String
    ) {
        val base = Api.normalizeBaseUrl(serverUrl) ?: return
        if (token.isEmpty()) return

        val payload = JSONObject().apply {
            put("lat", lat)
            put("lng", lng)
            put("acc", acc)
            put("speed", speed)
            put("heading", heading)
            put("ts", ts)
            put("source", source)
        }
        // A malformed URL drops this report instead of throwing IllegalArgumentException.
        val req = try {
            Request.Builder()
                .url("$base/api/loc")
                .addHeader("Authorization", "Bearer $token")
                .post(payload.toString().toRequestBody(JSON))
                .build()
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "服务器地址不合法，跳过上报")
            return
        }

        // enqueue returns at once, and both callbacks run on an OkHttp background thread, so
        // listener code must not touch views directly.
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                lastOk = false
                Log.w(TAG, "上报失败：${e.message ?: "未知"}")
                listener.onResult(false)
            }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response even though the body is never read.
                response.use {
                    lastOk = it.isSuccessful
                    if (!it.isSuccessful) Log.w(TAG, "上报被拒 HTTP ${it.code}")
                    listener.onResult(it.isSuccessful)
                }
            }
        })
    }

    /**
     * Has no effect; queued calls still complete and still notify the listener.
     */
    fun close() {
        // Nothing to release.
    }
}
