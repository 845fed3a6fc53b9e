/*
 * Runs location sharing as a foreground service. onCreate resets the shared Status, shows an
 * ongoing notification, builds an Uploader from the stored server address and token, checks the
 * connection once with Api.me and subscribes to the GPS and network providers. Each fix goes to
 * the Uploader, and each upload result updates Status and redraws the notification. The
 * companion's running flag is true from onCreate until onDestroy.
 */
package com.example.locshare

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * 前台服务：向 GPS 和网络定位要位置，每个定位交给 Uploader 上报。
 * 通知栏和 ShareActivity 显示同一份 [Status]。重启手机后不会自动恢复。
 */
class LocationService : Service(), LocationListener {

    /** 共享状态，OkHttp 线程写、界面读。 */
    object Status {
        /**
         * Starts false on every onCreate. It is set both by the first Api.me check and by each
         * upload result.
         */
        @Volatile var connected = false
        @Volatile var lastReportAt = 0L
        @Volatile var lastSource = ""

        fun text(now: Long): String {
            // Order matters: a lost connection takes priority over missing or stale reports. A
            // lastReportAt of 0 means no report yet.
            return when {
                !connected ->
                    "已启动，但连接断开，正在重连…"
                lastReportAt == 0L ->
                    "已连接，正在获取位置…"
                // 超过 3 分钟没上报
                now - lastReportAt > 180_000L -> {
                    // Counts whole minutes, rounded down, so a report 200_000 ms old gives 3.
                    val ageMin = (now - lastReportAt) / 60_000
                    "已连接，但已 ${ageMin} 分钟没上报了"
                }
                else -> {
                    // Any source other than "network" is shown as GPS.
                    val src = if (lastSource == "network") "网络定位" else "GPS"
                    "共享中 · ${fmtClock(lastReportAt)} 上报 · $src"
                }
            }
        }

        /**
         * Gives hour and minute in the device's default time zone, 24-hour, for example 09:05.
         */
        private fun fmtClock(ts: Long): String {
            val cal = java.util.Calendar.getInstance().apply { timeInMillis = ts }
            return String.format(
                "%02d:%02d",
                cal.get(java.util.Calendar.HOUR_OF_DAY),
                cal.get(java.util.Calendar.MINUTE)
            )
        }
    }

    companion object {
        private const val CHANNEL = "share"
        private const val NOTIFICATION_ID = 1
        /**
         * updateNotification checks this flag, so a callback that arrives after onDestroy does not
         * post the notification again.
         */
        @Volatile private var running = false

        fun isRunning(context: Context) = running

        /**
         * startForegroundService obliges the service to call startForeground soon after starting;
         * onCreate does so before any network or location work.
         */
        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationService::class.java))
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private lateinit var uploader: Uploader
    // 正在上报的定位来自哪个 provider，上报成功后记进 Status
    @Volatile private var pendingSource = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        // Clears what an earlier run left behind, so the first notification reads as disconnected
        // until Api.me or an upload says otherwise.
        Status.connected = false; Status.lastReportAt = 0L; Status.lastSource = ""
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.share_sharing), NotificationManager.IMPORTANCE_LOW))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else startForeground(NOTIFICATION_ID, notification())

        val store = AccountStore(this)
        // The listener may be called off the main thread. It therefore writes only volatile Status
        // fields there and posts the notification redraw to the main thread.
        uploader = Uploader(store.serverUrl, store.token, object : Uploader.Listener {
            override fun onResult(ok: Boolean) {
                Status.connected = ok
                if (ok) { Status.lastReportAt = System.currentTimeMillis(); Status.lastSource = pendingSource }
                main.post { updateNotification() }
            }
        })
        // 第一个定位到来之前先问一次服务器，看连不连得上
        Api.me(store.serverUrl, store.token, object : Api.Callback1<JSONObject> {
            override fun onSuccess(v: JSONObject) { Status.connected = true; updateNotification() }
            override fun onError(message: String, code: String) { Status.connected = false; updateNotification() }
        })
        val lm = getSystemService(LocationManager::class.java)
        // Both providers share this listener, each with a 10 000 ms minimum interval and no
        // minimum distance. A provider the device lacks is skipped instead of failing.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (provider in lm.allProviders) lm.requestLocationUpdates(provider, 10_000L, 0f, this)
        }
    }

    override fun onLocationChanged(loc: Location) {
        // Kept, as "gps" or "network", so that a successful upload can record the source in
        // Status.
        pendingSource = loc.provider.orEmpty()
        uploader.sendLocation(loc.latitude, loc.longitude, loc.accuracy, loc.speed, loc.bearing, loc.time, pendingSource)
    }

    override fun onDestroy() {
        // Unsubscribes before closing the uploader, so no further fix is handed to it once it is
        // closed.
        getSystemService(LocationManager::class.java).removeUpdates(this)
        uploader.close()
        stopForeground(STOP_FOREGROUND_REMOVE)
        running = false
        super.onDestroy()
    }

    /**
     * Rebuilt from Status at the current time on each call. The minutes-without-report text
     * therefore changes only when something calls updateNotification.
     */
    private fun notification() = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(Status.text(System.currentTimeMillis()))
        .setOngoing(true)
        .build()

    private fun updateNotification() {
        if (running) getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
    }
}
