/*
 * Checks the activity and keep-alive service under Robolectric by calling the JavaScript bridge as
 * the page would. It then asserts the effects: loaded URLs, dialogs, notifications, audio state,
 * Wi-Fi locks and foreground notifications. JUnit builds a new instance per test, so each test
 * starts from its own fresh launch.
 */
package com.galmefen.hsbcallwave

import android.app.*
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog as dialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val audio = app.getSystemService(AudioManager::class.java)!!
  /**
   * Each call builds and resumes a new MainActivity and returns its WebView. That lets a test
   * check what a fresh instance loads.
   */
  private fun launch() = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).contentView as WebView
  private val web = launch()
  /**
   * The bridge object that onCreate registered under "NativeBridge" on the WebView.
   */
  private val page = shadowOf(web).getJavascriptInterface("NativeBridge") as NativeBridge
  /**
   * Reads the text field from whichever dialog was shown most recently.
   */
  private fun field() = shadowOf(dialog()).view as EditText

  @Test fun launchShowsWebUiAndStartsKeepAlive() {
    assertEquals(R.style.Theme_HSB to R.mipmap.ic_launcher, app.applicationInfo.run { theme to icon })
    assertTrue(web.settings.javaScriptEnabled && page.isNative())
    assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
  }

  @Test fun changeServerAndSetCloud() {
    for (url in listOf("", "http://a")) {
      assertTrue(dialog().isShowing)
      field().setText(url)
      dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
      // Runs the queued main-thread work so the click's effects (a new dialog or a load) happen
      // before the next check.
      shadowOf(Looper.getMainLooper()).idle()
    }
    assertEquals("http://a", shadowOf(web).lastLoadedUrl)
    page.setCloud("http://b")
    // A second launch loads the saved address, which shows that setCloud stored it in preferences.
    assertEquals("http://b", shadowOf(launch()).lastLoadedUrl)
    page.changeServer()
    // The dialog comes up filled with the stored address.
    assertEquals("http://b", field().text.toString())
  }

  @Test fun incomingStartedSpeakerEnded() {
    page.incoming("Alice")
    val n = nm.getNotification(Calls.ID_CALL)
    assertEquals(Calls.CH_CALLS, n.channelId)
    assertEquals("Alice", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    page.callStarted()
    assertNull(nm.getNotification(Calls.ID_CALL))
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    page.setSpeaker(true)
    assertTrue(audio.isSpeakerphoneOn)
    // Ends a call while a new one is ringing, to check that ending also clears that notification
    // and turns the speaker off.
    page.incoming("Bob")
    page.callEnded()
    assertNull(nm.getNotification(Calls.ID_CALL))
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertFalse(audio.isSpeakerphoneOn)
  }

  @Test fun keepAliveHoldsOneWifiLockUntilDestroyed() {
    // Two start commands check that a repeated start does not take a second Wi-Fi lock.
    val c = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1).startCommand(0, 2)
    val s = shadowOf(c.get())
    val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
    assertEquals(Calls.ID_STATUS, s.lastForegroundNotificationId)
    assertEquals(Calls.CH_STATUS, s.lastForegroundNotification.channelId)
    // Expects exactly two notification channels to be registered.
    assertEquals(2, nm.notificationChannels.size)
    assertEquals(1, wifi.activeLockCount)
    c.destroy()
    assertEquals(0, wifi.activeLockCount)
  }
}
