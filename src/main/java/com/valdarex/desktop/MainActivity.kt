package com.valdarex.desktop

import android.app.Activity
import android.os.Bundle
import expo.modules.callscreen.CallScreenModule
import expo.modules.filestreamproxy.FileStreamProxyModule
import expo.modules.kotlin.AppContext
import expo.modules.messagecontextmenu.MessageContextMenuModule
import expo.modules.shareinbox.ShareInboxModule

/**
 * The app's launcher. In the app it is React Native's activity, which brings the Expo modules up;
 * here the module host over this activity does that.
 */
class MainActivity : Activity() {
  lateinit var host: AppContext
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    host = AppContext(this, listOf(CallScreenModule(), ShareInboxModule(), MessageContextMenuModule(), FileStreamProxyModule()))
  }

  override fun onDestroy() {
    host.destroy()
    super.onDestroy()
  }
}
