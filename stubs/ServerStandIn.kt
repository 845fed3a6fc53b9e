// Stand-in for the LocShare server, which can't be had here: an HTTPS server on this machine that
// does the work of shared/API.md in memory (accounts, tokens, friend requests, friends, shares,
// last positions and the /map page). stubs/hosts points locshare.example at it.
package com.example.locshare

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ServerStandIn(private val port: Int = 443) {

    private class User(val id: String, val name: String, var password: String, val answer: String)
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private val users = LinkedHashMap<String, User>()              // by id
    private val tokens = HashMap<String, String>()                 // token -> user id
    private val friends = HashMap<String, MutableSet<String>>()    // user id -> friend ids
    private val shares = HashSet<Pair<String, String>>()           // (who, lets this one see)
    private val requests = HashMap<String, LinkedHashSet<String>>() // to -> from
    private val locs = HashMap<String, JSONObject>()
    private var server: HttpsServer? = null

    fun start() {
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream("stubs/locshare.p12").use { ks.load(it, "locshare".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "locshare".toCharArray())
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized private fun handle(ex: HttpExchange) {
        var status = 200
        val out = try {
            val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString().ifEmpty { "{}" })
                       else JSONObject()
            route(ex.requestURI.path, body, ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer "))
        } catch (e: Fail) {
            status = e.status
            JSONObject().put("error", e.message).put("code", e.code)
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (out is String) "text/html; charset=utf-8" else "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, b: JSONObject, token: String): Any {
        val ok = JSONObject().put("ok", true)
        when (path) {
            "/api/register" -> {
                val name = b.optString("username").trim()
                if (name.isEmpty()) throw Fail(400, "BAD_INPUT", "请填用户名")
                if (b.optString("password").length < 6) throw Fail(400, "BAD_INPUT", "密码至少 6 位")
                if (b.optString("question").isBlank() || b.optString("answer").isBlank())
                    throw Fail(400, "BAD_INPUT", "请填安全问题和答案")
                if (users.values.any { it.name == name }) throw Fail(409, "TAKEN", "用户名已被占用")
                val u = User(UUID.randomUUID().toString(), name, b.optString("password"), b.optString("answer").trim())
                users[u.id] = u
                return session(u)
            }
            "/api/login" -> {
                val u = byName(b.optString("username"))
                if (u?.password != b.optString("password")) throw Fail(403, "BAD_LOGIN", "用户名或密码不对")
                return session(u)
            }
            "/api/reset" -> {
                val u = byName(b.optString("username")) ?: throw Fail(404, "NO_USER", "没有这个用户")
                if (u.answer != b.optString("answer").trim()) throw Fail(403, "WRONG_ANSWER", "安全问题的答案不对")
                if (b.optString("newPassword").length < 6) throw Fail(400, "BAD_INPUT", "密码至少 6 位")
                u.password = b.optString("newPassword")
                return ok
            }
        }
        val me = users[tokens[token]] ?: throw Fail(401, "UNAUTHORIZED", "登录已失效，请重新登录")
        val mine = friends.getOrPut(me.id) { HashSet() }
        fun friend(key: String) = b.optString(key).takeIf { it in mine } ?: throw Fail(403, "NOT_FRIENDS", "你们还不是好友")
        when (path) {
            "/api/me" -> return JSONObject().put("user", user(me))
                .put("friends", JSONArray(mine.map { id ->
                    val theyShare = (id to me.id) in shares
                    user(users.getValue(id)).put("iShare", (me.id to id) in shares).put("theyShare", theyShare)
                        .put("loc", if (theyShare) locs[id] else null)
                }))
                .put("requests", JSONArray(requests[me.id].orEmpty().map {
                    JSONObject().put("fromUserId", it).put("username", users.getValue(it).name)
                }))
            "/api/logout" -> tokens.remove(token)
            "/api/loc" -> locs[me.id] = b
            "/api/friends/request" -> {
                val to = byName(b.optString("username").trim()) ?: throw Fail(404, "NO_USER", "没有这个用户")
                if (to == me) throw Fail(400, "SELF", "不能加自己为好友")
                if (to.id in mine) throw Fail(409, "ALREADY_FRIENDS", "你们已经是好友了")
                requests.getOrPut(to.id) { LinkedHashSet() } += me.id
            }
            "/api/friends/respond" -> {
                val from = b.optString("fromUserId")
                if (requests[me.id]?.remove(from) != true) throw Fail(404, "NO_REQUEST", "这个申请已经不在了")
                if (b.optBoolean("accept")) {
                    mine += from
                    friends.getOrPut(from) { HashSet() } += me.id
                    requests[from]?.remove(me.id)
                }
            }
            "/api/friends/share" -> {
                val to = friend("friendId")
                if (b.optBoolean("enabled")) shares += me.id to to else shares -= me.id to to
            }
            "/api/friends/remove" -> {
                val other = friend("friendId")
                mine -= other
                friends[other]?.remove(me.id)
                shares -= me.id to other
                shares -= other to me.id
            }
            "/map" -> {
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm")
                val rows = mine.filter { (it to me.id) in shares && it in locs }.joinToString("") {
                    val loc = locs.getValue(it)
                    "<li>${users.getValue(it).name}：${loc.optDouble("lat")}, ${loc.optDouble("lng")} · " +
                        "${time.format(Date(loc.optLong("ts")))} 上报</li>"
                }
                return "<html><body><h1>好友位置</h1><ul>$rows</ul></body></html>"
            }
            else -> throw Fail(404, "NOT_FOUND", "没有这个接口")
        }
        return ok
    }

    private fun byName(name: String) = users.values.firstOrNull { it.name == name }

    private fun user(u: User) = JSONObject().put("userId", u.id).put("username", u.name)

    private fun session(u: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        return JSONObject().put("token", token).put("user", user(u))
    }
}
