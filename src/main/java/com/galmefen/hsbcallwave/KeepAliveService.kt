/*
 * Runs a foreground service that posts an ongoing status notification and holds a high-performance
 * Wi-Fi lock. Each start command re-registers the channels and calls startForeground again, while
 * the lock is created once and released in onDestroy. START_STICKY asks the system to restart the
 * service after it is killed.
 */
package com.galmefen.hsbcallwave

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/** Foreground service that keeps the process and a Wi-Fi lock alive in the background. */
class KeepAliveService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Calls.createChannels(this)
    // Tapping the notification opens MainActivity, and SINGLE_TOP reuses an instance already on
    // top.
    val open = PendingIntent.getActivity(this, 0,
      Intent(this, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val n = NotificationCompat.Builder(this, Calls.CH_STATUS)
      .setSmallIcon(android.R.drawable.stat_sys_phone_call)
      .setContentTitle("HSB-Call Wave is connected")
      .setContentText("Ready to receive calls")
      .setOngoing(true)
      .setContentIntent(open)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
    // Android 14 and newer require a foreground service type, and older versions receive 0.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
    ServiceCompat.startForeground(this, Calls.ID_STATUS, n, type)
    // This check stops repeated start commands from creating extra locks; without reference
    // counting, one release frees it.
    if (wifiLock == null) {
      val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
      wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "hsb:callwave")
        .apply { setReferenceCounted(false); acquire() }
    }
    return START_STICKY
  }

  private var wifiLock: WifiManager.WifiLock? = null
  override fun onDestroy() { try { wifiLock?.release() } catch (e: Exception) {}; wifiLock = null; super.onDestroy() }
}
