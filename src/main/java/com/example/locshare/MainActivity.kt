/*
 * Drives the signed-in home screen of a friend-based location-sharing app. onCreate sends users
 * without a session to LoginActivity; otherwise it binds views and handlers and calls reload.
 * reload fetches the account through Api.me and redraws the friend rows, the pending requests and
 * the banner from the response. Most actions (sending or answering a request, removing a friend)
 * call an Api method and then reload, so the screen follows server state. The stored consent flag
 * gates adding friends and moving on, and refreshStaticUi derives button and banner state from
 * consent, the cached friends list and PermissionHelper.
 */
package com.example.locshare

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * 已登录的主页：
 *  - 显示好友列表
 *  - 每个好友有开关：决定「我是否对 TA 开放定位」
 *  - 显示对方是否对我开放（上次 /me 看到的状态），以及对方最新上报的时间
 *  - 输入对方用户名发送好友申请（对方同意后才成为好友）
 */
class MainActivity : AppCompatActivity() {

    /**
     * Every Api call here reads serverUrl and token from this store at call time, so it must be
     * assigned before any handler or reload runs.
     */
    private lateinit var store: AccountStore

    // ---- 视图 ----
    private lateinit var banner: TextView
    /**
     * Shows the loading text, then the greeting on success or an empty string on failure.
     */
    private lateinit var textWho: TextView

    /**
     * Visible only while consent has not been recorded; refreshStaticUi toggles it.
     */
    private lateinit var cardConsent: View
    private lateinit var checkConsent: CheckBox
    /**
     * Enabled only while checkConsent is ticked, kept in step by the listener and by
     * refreshStaticUi.
     */
    private lateinit var btnConsent: Button

    /**
     * Hidden whenever the server returns no pending requests.
     */
    private lateinit var cardRequests: View
    private lateinit var listRequests: LinearLayout

    private lateinit var textFriendEmpty: View
    private lateinit var listFriends: LinearLayout

    /**
     * Disabled, together with btnAddFriend, until consent is given.
     */
    private lateinit var editAddUsername: EditText
    private lateinit var btnAddFriend: Button
    private lateinit var textAddStatus: TextView

    private lateinit var btnNext: Button
    private lateinit var btnLogout: Button
    // 当前已加载的好友列表
    private var friends: List<JSONObject> = emptyList()

    /**
     * When there is no session, the early return after finish skips bindViews, so the lateinit
     * views are never touched on that path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        store = AccountStore(this)
        if (!store.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish(); return
        }
        bindViews()
        bindActions()

        // The checked-change listener is already bound, so restoring the checkbox here also sets
        // btnConsent.isEnabled.
        checkConsent.isChecked = store.consentGiven
        refreshStaticUi()
        reload()
    }

    /**
     * Also runs right after onCreate, and again on returning from ShareActivity or
     * PermissionActivity, so permission and friend changes made there show up.
     */
    override fun onResume() {
        super.onResume()
        if (store.isLoggedIn) reload()
    }

    private fun bindViews() {
        banner = findViewById(R.id.banner)
        textWho = findViewById(R.id.textWho)

        cardConsent = findViewById(R.id.cardConsent)
        checkConsent = findViewById(R.id.checkConsent)
        btnConsent = findViewById(R.id.btnConsent)

        cardRequests = findViewById(R.id.cardRequests)
        listRequests = findViewById(R.id.listRequests)

        textFriendEmpty = findViewById(R.id.textFriendEmpty)
        listFriends = findViewById(R.id.listFriends)

        editAddUsername = findViewById(R.id.editAddUsername)
        btnAddFriend = findViewById(R.id.btnAddFriend)
        textAddStatus = findViewById(R.id.textAddStatus)

        btnNext = findViewById(R.id.btnNext)
        btnLogout = findViewById(R.id.btnLogout)
    }

    private fun bindActions() {
        checkConsent.setOnCheckedChangeListener { _, checked ->
            btnConsent.isEnabled = checked
        }
        // The click re-checks the box, records consent with a timestamp, then refreshStaticUi
        // hides the card and unlocks adding friends.
        btnConsent.setOnClickListener {
            if (!checkConsent.isChecked) return@setOnClickListener
            store.consentGiven = true
            store.consentAt = System.currentTimeMillis()
            refreshStaticUi()
        }

        btnAddFriend.setOnClickListener { addFriend() }

        btnNext.setOnClickListener { goNext() }
        btnLogout.setOnClickListener { logout() }
    }

    // ---- 拉取 /me，刷新好友列表 ----

    fun reload(error: String? = null) {
        // A non-null error is re-shown after a successful load, because refreshStaticUi always
        // replaces the banner text.
        textWho.text = "正在读取…"
        Api.me(store.serverUrl, store.token, object : Api.Callback1<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                val user = value.optJSONObject("user")
                // The stored username is used only when the user object is absent; a user without
                // a username gives an empty string from optString.
                val s = user?.optString("username") ?: store.username
                textWho.text = "你好，$s"
                val fr = value.optJSONArray("friends")
                // A missing friends array gives length 0 and an empty list, so the non-null
                // assertion is never evaluated in that case.
                friends = (0 until (fr?.length() ?: 0)).map { fr!!.getJSONObject(it) }
                val reqs = value.optJSONArray("requests")
                // renderFriends must update the rows before refreshStaticUi, which picks its
                // banner from the friends list.
                renderFriends()
                renderRequests(reqs)
                refreshStaticUi()
                // A failed change that asked for this reload keeps its error in the banner.
                if (error != null) showBanner(error, BannerKind.ERROR)
            }
            override fun onError(message: String, code: String) {
                textWho.text = ""
                // An invalid session wipes local credentials and returns to login; any other error
                // keeps the previously drawn lists and shows the message.
                if (code == "UNAUTHORIZED") {
                    store.clearSession()
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                    finish()
                } else showBanner(message, BannerKind.ERROR)
            }
        })
    }

    /**
     * Rebuilds every row from scratch on each call, so old switch listeners are discarded with
     * their views.
     */
    private fun renderFriends() {
        listFriends.removeAllViews()
        textFriendEmpty.visibility = if (friends.isEmpty()) View.VISIBLE else View.GONE

        val inflater = LayoutInflater.from(this)
        for (f in friends) {
            val row = inflater.inflate(R.layout.item_friend, listFriends, false)
            val name = row.findViewById<TextView>(R.id.textFriendName)
            val sub = row.findViewById<TextView>(R.id.textFriendSub)
            val sw = row.findViewById<Switch>(R.id.switchShare)
            val btnRemove = row.findViewById<Button>(R.id.btnRemoveFriend)

            val username = f.optString("username")
            val friendId = f.optString("userId")
            // Missing flags read as false, so a friend with no data shows as not shared in either
            // direction.
            val iShare = f.optBoolean("iShare")
            val theyShare = f.optBoolean("theyShare")
            val loc = f.optJSONObject("loc")

            name.text = username
            // With theyShare true and a loc whose ts is at 09:07 local time, the line reads
            // "对方对你开放 · 09:07 上报".
            sub.text = when {
                theyShare && loc != null -> "对方对你开放 · ${fmtClock(loc.optLong("ts"))} 上报"
                theyShare -> "对方对你开放 · 暂无位置"
                else -> "对方还没对你开放位置"
            }
            // 在注册 setOnCheckedChangeListener 之前先设值，避免触发回调
            sw.isChecked = iShare
            // Toggling sends the change at once; the switch stays where the user put it unless a
            // failure triggers a reload.
            sw.setOnCheckedChangeListener { _, checked ->
                setShare(friendId, checked)
            }
            btnRemove.setOnClickListener { confirmRemove(friendId, username) }

            listFriends.addView(row)
        }
    }

    private fun renderRequests(reqs: JSONArray?) {
        listRequests.removeAllViews()
        val n = reqs?.length() ?: 0
        // The card is hidden and the method returns early when the array is missing or empty.
        cardRequests.visibility = if (n == 0) View.GONE else View.VISIBLE
        if (n == 0) return

        val inflater = LayoutInflater.from(this)
        for (i in 0 until n) {
            // n > 0 implies reqs was non-null.
            val r = reqs!!.getJSONObject(i)
            val row = inflater.inflate(R.layout.item_request, listRequests, false)
            val name = row.findViewById<TextView>(R.id.textRequestName)
            val accept = row.findViewById<Button>(R.id.btnAccept)
            val reject = row.findViewById<Button>(R.id.btnReject)
            val fromUserId = r.optString("fromUserId")
            val username = r.optString("username")
            name.text = "$username 想加你为好友"
            // Both choices send the same request with a different flag; the row disappears only
            // after the follow-up reload.
            accept.setOnClickListener { respond(fromUserId, true) }
            reject.setOnClickListener { respond(fromUserId, false) }
            listRequests.addView(row)
        }
    }

    /**
     * Formats hour and minute in the device time zone and drops the date, so a report from
     * yesterday and one from today at the same time look alike.
     */
    private fun fmtClock(ts: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = ts }
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }

    // ---- 操作 ----

    private fun addFriend() {
        // Input is trimmed, so "  bob " sends "bob" and whitespace-only input counts as empty.
        val username = editAddUsername.text.toString().trim()
        if (username.isEmpty()) {
            textAddStatus.text = "先填对方的用户名"
            return
        }
        // Disabled while the request is in flight to block duplicate sends; both callbacks
        // re-enable it.
        btnAddFriend.isEnabled = false
        textAddStatus.text = "正在发送…"
        Api.sendFriendRequest(store.serverUrl, store.token, username,
            object : Api.Callback1<JSONObject> {
                override fun onSuccess(value: JSONObject) {
                    btnAddFriend.isEnabled = true
                    textAddStatus.text = "已发送申请，等对方同意"
                    editAddUsername.setText("")
                    // A sent request does not add a friend; the reload mainly refreshes requests
                    // and banner.
                    reload()
                }
                override fun onError(message: String, code: String) {
                    btnAddFriend.isEnabled = true
                    textAddStatus.text = message
                }
            })
    }

    private fun respond(fromUserId: String, accept: Boolean) {
        Api.respondFriend(store.serverUrl, store.token, fromUserId, accept,
            object : Api.Callback1<JSONObject> {
                override fun onSuccess(value: JSONObject) {
                    Toast.makeText(this@MainActivity, if (accept) "已加为好友" else "已拒绝", Toast.LENGTH_SHORT).show()
                    reload()
                }
                override fun onError(message: String, code: String) {
                    showBanner(message, BannerKind.ERROR)
                }
            })
    }

    private fun setShare(friendId: String, enabled: Boolean) {
        Api.setShare(store.serverUrl, store.token, friendId, enabled,
            object : Api.Callback1<JSONObject> {
                // Success does not reload, so the cached friends list keeps the old iShare value
                // until the next reload.
                override fun onSuccess(value: JSONObject) {
                    Toast.makeText(
                        this@MainActivity,
                        if (enabled) "对方现在能看到你的位置" else "已停止让对方看到你",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                override fun onError(message: String, code: String) {
                    showBanner(message, BannerKind.ERROR)
                    // The immediate banner shows the error at once; reload redraws the switch from
                    // server state and shows the same message again after refreshStaticUi.
                    reload(message) // 把开关拉回真实状态
                }
            })
    }

    /**
     * The server call runs only after the user confirms; cancelling does nothing.
     */
    private fun confirmRemove(friendId: String, username: String) {
        AlertDialog.Builder(this)
            .setTitle("删除好友？")
            .setMessage("将把 $username 从你的好友列表移除，互相都看不到对方的位置。\n\n对方也会被解除与你的关系。")
            .setPositiveButton("删除") { _, _ ->
                Api.removeFriend(store.serverUrl, store.token, friendId,
                    object : Api.Callback1<JSONObject> {
                        override fun onSuccess(value: JSONObject) {
                            Toast.makeText(this@MainActivity, "已删除", Toast.LENGTH_SHORT).show()
                            reload()
                        }
                        override fun onError(message: String, code: String) {
                            showBanner(message, BannerKind.ERROR)
                        }
                    })
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun logout() {
        AlertDialog.Builder(this)
            .setTitle("退出登录？")
            .setMessage("退出后本机不会再上报位置。对方仍能看到你最后一次上报的位置（如果你之前开过共享）。")
            .setPositiveButton("退出") { _, _ ->
                if (isSharing()) { LocationService.stop(this) }
                // The token argument is read before clearSession on the next statement runs; both
                // callbacks ignore the result, so local logout proceeds whether or not the server
                // call succeeds.
                Api.logout(store.serverUrl, store.token, object : Api.Callback1<JSONObject> {
                    override fun onSuccess(value: JSONObject) {}
                    override fun onError(message: String, code: String) {}
                })
                store.clearSession()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun isSharing(): Boolean = LocationService.isRunning(this)

    private fun goNext() {
        // Without consent, the user stays here with a warning; otherwise the user goes to
        // ShareActivity when permissions are complete, or to PermissionActivity first.
        if (!store.consentGiven) { showBanner("请先阅读并勾选同意说明", BannerKind.WARN); return }
        val target = if (PermissionHelper.isFullyGranted(this)) ShareActivity::class.java
                     else PermissionActivity::class.java
        startActivity(Intent(this, target))
    }

    // ---- 展示 ----

    enum class BannerKind { OK, WARN, ERROR }
    /**
     * One shared banner: each call replaces the text and both colors and makes it visible, and
     * nothing here hides it again.
     */
    fun showBanner(text: String, kind: BannerKind) {
        banner.text = text
        banner.visibility = View.VISIBLE
        val (bg, fg) = when (kind) {
            BannerKind.OK    -> R.color.ok_bg    to R.color.ok_text
            BannerKind.WARN  -> R.color.warn_bg  to R.color.warn_text
            BannerKind.ERROR -> R.color.error_bg to R.color.error_text
        }
        banner.setBackgroundColor(ContextCompat.getColor(this, bg))
        banner.setTextColor(ContextCompat.getColor(this, fg))
    }
    /**
     * The banner follows a fixed priority: missing consent, then no friends, then missing
     * permissions, then ready. For example, with consent given, two friends and permissions not
     * granted, the third message shows.
     */
    private fun refreshStaticUi() {
        val consented = store.consentGiven
        cardConsent.visibility = if (consented) View.GONE else View.VISIBLE
        btnConsent.isEnabled = checkConsent.isChecked

        val permReady = PermissionHelper.isFullyGranted(this)
        // The label shows the same permission check that goNext uses to pick the next screen.
        btnNext.text = if (permReady) "进入位置共享" else "下一步 · 设置权限"
        // 同意前不让加好友
        btnAddFriend.isEnabled = consented
        editAddUsername.isEnabled = consented

        when {
            !consented -> showBanner("第一步：阅读说明并勾选同意", BannerKind.WARN)
            friends.isEmpty() -> showBanner("还没有好友，输入对方的用户名加一下", BannerKind.WARN)
            !permReady -> showBanner("好友有了，下一步去开定位和通知权限", BannerKind.WARN)
            else -> showBanner("一切就绪，点下面进入位置共享", BannerKind.OK)
        }
    }
}
