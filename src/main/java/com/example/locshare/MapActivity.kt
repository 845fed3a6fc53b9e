/*
 * Shows the server's /map page in a full-screen WebView with JavaScript on, sending the stored
 * token as a Bearer header with that page request.
 */
package com.example.locshare

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** 地图：服务器的 /map 页面（带登录令牌），显示对我开放的好友的位置。 */
class MapActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = AccountStore(this)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        setContentView(web)
        web.loadUrl(store.serverUrl + "/map", mapOf("Authorization" to "Bearer ${store.token}"))
    }
}
