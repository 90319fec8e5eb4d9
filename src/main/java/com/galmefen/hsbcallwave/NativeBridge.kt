package com.galmefen.hsbcallwave

import android.webkit.JavascriptInterface

/** Exposed to the web UI's JavaScript; forwards each call to the activity on the UI thread. */
class NativeBridge(private val act: MainActivity) {
  /**
   * Called on a WebView background thread; each method returns before the activity handles it.
   */
  @JavascriptInterface fun incoming(from: String)   { act.runOnUiThread { act.onIncoming(from) } }
  @JavascriptInterface fun callStarted()            { act.runOnUiThread { act.onCallStarted() } }
  @JavascriptInterface fun callEnded()              { act.runOnUiThread { act.onCallEnded() } }
  @JavascriptInterface fun setSpeaker(on: Boolean)  { act.runOnUiThread { act.setSpeaker(on) } }
  @JavascriptInterface fun changeServer()           { act.runOnUiThread { act.changeServer() } }
  @JavascriptInterface fun setCloud(url: String)    { act.runOnUiThread { act.setCloud(url) } }
  /**
   * Answered directly, without the UI-thread hop.
   */
  @JavascriptInterface fun isNative(): Boolean      { return true }
}
