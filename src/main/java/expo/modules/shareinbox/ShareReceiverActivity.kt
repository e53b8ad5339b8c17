/*
 * Takes an incoming share, stages it into share-inbox on a worker thread, then opens the app's
 * launch activity with a handoff intent and finishes. A recreated instance finishes at once, so
 * the same share is not staged twice. On failure a toast shows the ShareRejected message, or else
 * the error's class name.
 */
package expo.modules.shareinbox

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import java.io.File

class ShareReceiverActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState != null) return finish()
    val incoming = intent
    // The intent and source label are read here and handed to the worker thread.
    val sourceApp = sourceLabel()
    Thread {
      try {
        val draft = stageShare(incoming, File(filesDir, "share-inbox"), contentResolver, sourceApp)
        runOnUiThread {
          // With no launch intent, the activity just finishes and the staged draft stays on disk.
          packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(shareHandoffIntent(it, packageName, draft)) }
          finish()
        }
      } catch (error: Throwable) {
        runOnUiThread {
          Toast.makeText(
            this,
            (error as? ShareRejected)?.message ?: "分享失败：${error.javaClass.simpleName}",
            Toast.LENGTH_LONG
          ).show()
          finish()
        }
      }
    }.start()
  }

  // 优先取 android-app referrer 的 host，否则退回 OS 调用方；返回其应用名，调用方为自身或查询失败时返回 null。
  private fun sourceLabel(): String? = runCatching {
    val appUri = referrer?.takeIf { it.scheme == "android-app" }
    // This return leaves sourceLabel with null when neither a referrer host nor a calling package
    // is known.
    val sender = appUri?.host ?: callingPackage ?: return null
    if (sender == packageName) null else packageManager.getApplicationLabel(packageManager.getApplicationInfo(sender, 0))?.toString()
  }.getOrNull()
}
