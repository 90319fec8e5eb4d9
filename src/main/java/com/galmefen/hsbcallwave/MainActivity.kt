/*
 * Runs a calling app as one full-screen WebView whose page reaches native code through a
 * NativeBridge built with this activity. The activity's public methods post or clear the
 * incoming-call notification, switch the audio mode and speakerphone, and store the server
 * address. The address is kept in this activity's private preferences under "url". When none is
 * stored, a dialog asks for it before any page loads.
 */
package com.galmefen.hsbcallwave

import android.app.*
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.webkit.*
import android.widget.EditText
import androidx.core.app.NotificationCompat

/** Hosts the web UI and does what it asks through NativeBridge. */
class MainActivity : Activity() {
  private lateinit var web: WebView
  /**
   * Each of these getters fetches anew on every access. getPreferences is scoped to this activity
   * class, so a new instance reads the same "url".
   */
  private val prefs get() = getPreferences(MODE_PRIVATE)
  private val audio get() = getSystemService(AUDIO_SERVICE) as AudioManager
  private val nm get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    web = WebView(this)
    web.settings.javaScriptEnabled = true
    web.webViewClient = WebViewClient()
    web.webChromeClient = object : WebChromeClient() {
      override fun onPermissionRequest(request: PermissionRequest) { request.grant(request.resources) }
    }
    web.addJavascriptInterface(NativeBridge(this), "NativeBridge")
    setContentView(web)
    requestPermissions(arrayOf("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS"), 0)
    // Runs on every onCreate, so each launch asks for the keep-alive service again.
    startForegroundService(Intent(this, KeepAliveService::class.java))
    val url = prefs.getString("url", null)
    if (url == null) changeServer() else web.loadUrl(url)
  }

  fun onIncoming(from: String) {
    // SINGLE_TOP brings back the instance already on top instead of stacking a new one when the
    // notification is tapped.
    val open = PendingIntent.getActivity(this, 0,
      Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
    // Every call notification shares Calls.ID_CALL, so a second incoming call replaces the first,
    // and one cancel clears it.
    nm.notify(Calls.ID_CALL, NotificationCompat.Builder(this, Calls.CH_CALLS)
      .setSmallIcon(android.R.drawable.stat_sys_phone_call)
      .setContentTitle("Incoming call")
      .setContentText(from)
      .setContentIntent(open)
      .build())
  }

  fun onCallStarted() { nm.cancel(Calls.ID_CALL); audio.mode = AudioManager.MODE_IN_COMMUNICATION }

  /**
   * Turns the speaker off so the next call starts on the earpiece.
   */
  fun onCallEnded() { nm.cancel(Calls.ID_CALL); audio.mode = AudioManager.MODE_NORMAL; setSpeaker(false) }

  fun setSpeaker(on: Boolean) { audio.isSpeakerphoneOn = on }

  fun changeServer() {
    val field = EditText(this).apply { setText(prefs.getString("url", "")) }
    AlertDialog.Builder(this).setTitle("Server address").setView(field)
      .setPositiveButton("OK") { _, _ ->
        if (field.text.isEmpty()) changeServer() else setCloud(field.text.toString())
      }
      .show()
  }

  /**
   * apply() writes in the background, and the page loads straight away without waiting for it.
   */
  fun setCloud(url: String) { prefs.edit().putString("url", url).apply(); web.loadUrl(url) }
}
