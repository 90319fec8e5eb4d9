/*
 * Declares the notification channel and notification IDs shared with the service and registers two
 * channels: a low-importance status channel without a badge, and a high-importance call channel
 * whose sound and vibration are turned off.
 */
package com.galmefen.hsbcallwave

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object Calls {
  const val CH_STATUS = "hsb_status"
  const val CH_CALLS  = "hsb_calls"
  const val ID_STATUS = 1
  const val ID_CALL   = 2

  /**
   * Re-creating a channel whose ID already exists only updates its name and description, so this
   * can run on every service start.
   */
  fun createChannels(ctx: Context) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val st = NotificationChannel(CH_STATUS, "Connection status",
      NotificationManager.IMPORTANCE_LOW).apply {
      description = "Shows that HSB-Call Wave is connected and can receive calls"
      setShowBadge(false)
    }
    val cl = NotificationChannel(CH_CALLS, "Incoming calls",
      NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Rings when a call comes in"
      setSound(null, null); enableVibration(false)
    }
    nm.createNotificationChannel(st)
    nm.createNotificationChannel(cl)
  }
}
