// Stand-in for the phone around the app, on Robolectric: it follows the activities and the
// LocationService that the app starts or finishes, answers the system's permission and battery
// requests, delivers location fixes, lets time pass and prints the screen as text. The server
// stand-in runs beside it. PhoneStandIn reads its commands from standard input (README).
package com.example.locshare

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration

private const val PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS"
private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

class Phone : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var service: ServiceController<LocationService>? = null
    private var system: Intent? = null          // a system screen shown over the app
    private var toastSeen: Toast? = null
    private var server = ServerStandIn().also { it.start() }

    val top: Activity? get() = stack.lastOrNull()?.get()

    init {
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli()) // the phone's clock shows the real time
    }

    /** Starts the launcher activity that the manifest names and returns the screen. */
    fun launch(): String {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        return screen()
    }

    /** Runs one command (see README) and returns the screen after it. */
    fun run(line: String): String {
        val (cmd, arg) = line.trim().split(Regex("\\s+"), 2).let { it[0] to it.getOrNull(1) }
        when (cmd) {
            "" -> {}
            "ok", "cancel" -> (dialog() ?: throw IllegalStateException("没有对话框")).findViewById<View>(if (cmd == "ok") android.R.id.button1 else android.R.id.button2).performClick()
            "allow", "deny" -> answer(cmd == "allow")
            "fix" -> { fix(arg!!.split(" ")); settle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) }
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(arg!!.toLong()))
            "back" -> back()
            "restart" -> { closeAll(); return launch() }
            "server" -> when (arg) {
                "off" -> server.stop()
                "on" -> server.start()
                "new" -> { server.stop(); server = ServerStandIn().also { it.start() } }
                else -> throw IllegalArgumentException("server off | on | new")
            }
            else -> {
                val v = find(cmd)
                if (!v.isEnabled) throw IllegalStateException("$cmd 现在不可用")
                if (arg != null) (v as EditText).setText(arg) else v.performClick()
            }
        }
        settle()
        return screen()
    }

    override fun close() {
        closeAll()
        server.stop()
    }

    // ---- what the system does ----

    private fun open(intent: Intent) {
        val cls = intent.component?.takeIf { it.packageName == app.packageName }?.className
        stack.lastOrNull()?.pause()
        // Any intent outside the app, such as the battery request or app settings, is only
        // recorded as a screen to answer or leave with back. Nothing is launched, whereas Android
        // would open the matching system activity.
        if (cls == null) { system = intent; return }
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup()
        stack.getOrNull(stack.size - 2)?.stop()
    }

    /** Back from a system screen: the app's activity was only paused under it. */
    private fun closeSystem() {
        system = null
        stack.lastOrNull()?.resume()
    }

    /** Follows what the app started, finished or stopped. */
    private fun follow() {
        val sa = shadowOf(app)
        while (true) open(sa.nextStartedActivity ?: break)
        for (c in stack.toList()) if (c.get().isFinishing) {
            val wasTop = c === stack.last()
            (if (wasTop && system == null) c.pause().stop() else c).destroy()
            stack.remove(c)
            if (wasTop && system == null) stack.lastOrNull()?.restart()?.resume()
        }
        while (true) {
            val i = sa.nextStartedService ?: break
            // A start while an instance exists is dropped here; Android would deliver
            // onStartCommand again to the running service.
            if (service == null) service = Robolectric.buildService(LocationService::class.java, i).create().startCommand(0, 1)
        }
        while (true) {
            sa.nextStoppedService ?: break
            service?.destroy(); service = null
        }
    }

    /** Lets the main looper and the app's network calls settle. */
    private fun settle() {
        var quiet = 0
        var rounds = 0
        while (quiet < 3 && rounds++ < 300) {
            val looper = shadowOf(Looper.getMainLooper())
            looper.idleFor(Duration.ofMillis(50))
            follow()
            val next = looper.nextScheduledTaskTime.toMillis()
            val busy = !looper.isIdle || next in 1..SystemClock.uptimeMillis() + 1000 || Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }
            quiet = if (busy) 0 else quiet + 1
            Thread.sleep(20)
        }
    }

    private fun closeAll() {
        ShadowDialog.getLatestDialog()?.dismiss()
        system = null
        for (c in stack.reversed()) (if (c === stack.last()) c.pause().stop() else c).destroy()
        stack.clear()
        service?.destroy(); service = null
    }

    private fun back() {
        val d = dialog()
        when {
            system != null -> closeSystem()
            d != null -> d.cancel()
            else -> top!!.onBackPressed()
        }
    }

    private fun answer(allow: Boolean) {
        when (system?.action) {
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS ->
                shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, allow)
            // Background location is asked for here in a dialog like any other permission; from
            // Android 11 the system instead sends the user to the app's location settings.
            PERMISSION_DIALOG -> {
                val perms = system!!.getStringArrayExtra(PERMISSION_NAMES)!!
                if (allow) shadowOf(app).grantPermissions(*perms)
                else {
                    // Every permission in one request gets the same answer, and each denial sets
                    // the rationale flag. Android asks about each permission group separately, and
                    // from Android 11 a second denial clears the flag, so the dialog no longer
                    // appears.
                    shadowOf(app).denyPermissions(*perms)
                    // after one refusal the system asks again with an explanation
                    perms.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
                }
                val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                shadowOf(top!!).receiveResult(system, Activity.RESULT_OK, Intent()
                    .putExtra(PERMISSION_NAMES, perms)
                    .putExtra(PERMISSION_RESULTS, IntArray(perms.size) { result }))
            }
            else -> throw IllegalStateException("没有待回答的请求")
        }
        closeSystem()
    }

    private fun fix(args: List<String>) {
        require(args.size == 3 && args[0] in listOf("gps", "network")) { "fix gps|network <lat> <lng>" }
        val loc = Location(args[0]).apply {
            latitude = args[1].toDouble(); longitude = args[2].toDouble()
            accuracy = 10f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
    }

    // ---- the screen ----

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun shown(root: View, out: MutableList<View> = ArrayList()): List<View> {
        if (!root.isShown) return out
        out += root
        if (root is ViewGroup) for (i in 0 until root.childCount) shown(root.getChildAt(i), out)
        return out
    }

    private fun name(v: View) = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null

    /** `<id>` or `<id>#<n>`: the n-th shown view with that id, in the dialog if one is open. */
    private fun find(spec: String): View {
        if (system != null) throw IllegalStateException("系统界面挡着，先 back 或回答它")
        val (id, n) = spec.split("#").let { it[0] to (it.getOrNull(1)?.toInt() ?: 1) }
        val root = dialog()?.window?.decorView ?: top?.window?.decorView ?: throw IllegalStateException("应用没有打开")
        return shown(root).filter { name(it) == id }.getOrNull(n - 1) ?: throw IllegalArgumentException("屏幕上没有 $spec")
    }

    fun screen(): String {
        val sb = StringBuilder()
        val sys = system
        when {
            sys?.action == PERMISSION_DIALOG ->
                sb.append("== 系统询问权限 ${sys.getStringArrayExtra(PERMISSION_NAMES)!!.joinToString()}（allow / deny）\n")
            sys != null -> sb.append("== 系统界面 ${sys.action} ${sys.data}（back 返回")
                .append(if (sys.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) "，allow / deny 回答）\n" else "）\n")
            top == null -> sb.append("== 应用已关闭（restart 重新打开）\n")
            else -> { sb.append("== ${top!!.javaClass.simpleName}\n"); describe(top!!.window.decorView, sb) }
        }
        dialog()?.let { sb.append("-- 对话框（ok / cancel）\n"); describe(it.window!!.decorView, sb) }
        ShadowToast.getLatestToast()?.takeIf { it !== toastSeen }?.let {
            toastSeen = it
            sb.append("-- 提示：${ShadowToast.getTextOfLatestToast()}\n")
        }
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            sb.append("-- 通知：${n.extras.getCharSequence(Notification.EXTRA_TITLE)} · ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}\n")
        }
        return sb.toString()
    }

    private fun describe(root: View, sb: StringBuilder) {
        val seen = HashMap<String, Int>()
        for (v in shown(root)) {
            val id = name(v)?.let { val k = seen.merge(it, 1, Int::plus)!!; if (k > 1) "$it#$k" else it }
            val state = if (v.isEnabled) "" else "（不可用）"
            val line = when (v) {
                is WebView -> "网页：\n" + page(v)
                is EditText -> "输入框「${v.transformationMethod?.getTransformation(v.text, v) ?: v.text}」" + if (v.text.isEmpty()) "（${v.hint ?: ""}）" else ""
                is CompoundButton -> (if (v.isChecked) "[开] " else "[关] ") + v.text
                is Button -> "按钮「${v.text}」"
                is TextView -> v.text.toString().takeIf { it.isNotEmpty() }
                else -> null
            } ?: continue
            sb.append("  ").append(if (id != null) "$id: " else "").append(line.replace("\n", "\n    ")).append(state).append('\n')
        }
    }

    /** The text of the page the WebView loaded, fetched with the same headers. */
    private fun page(web: WebView): String {
        val sw = shadowOf(web)
        // Only the fetched HTML is turned into text and no script runs, unlike the WebView with
        // JavaScript on, so anything a script adds to the page is missing.
        val html = URL(sw.lastLoadedUrl).openConnection().apply { sw.lastAdditionalHttpHeaders?.forEach(::setRequestProperty) }
            .getInputStream().use { it.readBytes().decodeToString() }
        return html.replace(Regex("<[^>]+>"), "\n").lines().map { it.trim() }.filter { it.isNotEmpty() }
            .joinToString("\n")
    }
}

/** Runs the phone stand-in on commands from standard input, one a line (README's start command). */
@RunWith(RobolectricTestRunner::class)
class PhoneStandIn {
    @Test fun run() {
        Phone().use { phone ->
            println(phone.launch())
            System.`in`.bufferedReader().forEachLine { line ->
                println("> $line")
                println(try { phone.run(line) } catch (e: Exception) { "?? ${e.message ?: e}\n" })
            }
        }
    }
}
