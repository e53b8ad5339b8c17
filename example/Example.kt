/*
 * Runs the app's four modules end to end under Robolectric, calling them through MainActivity's
 * host by name as the JavaScript side would and printing each call with its result. One test hooks
 * the host's event listener first, so that onRequest payloads land in a queue. It then switches
 * CallScreen on, shares a text through ShareReceiverActivity, and walks the resulting draft
 * through ShareInbox list, save and remove. After that it selects text with MessageContextMenu and
 * serves one HTTP request through FileStreamProxy. The proxy step needs the listener already in
 * place, because the request's uuid only arrives as an event.
 */
package example

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.valdarex.desktop.MainActivity
import expo.modules.shareinbox.ShareReceiverActivity
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host's part, as the app's JavaScript side would: starts MainActivity under Robolectric,
 * calls its modules by name, shares text into the app, and prints what comes back.
 * Run with: mvn -q test-compile exec:exec@example
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  /**
   * setup() runs onCreate, so host is built before any call below uses it.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * Filled by the listener and drained by the test with a timeout, so a request that never arrives
   * fails the poll instead of blocking forever.
   */
  private val requests = LinkedBlockingQueue<Map<String, Any?>>()

  private fun call(module: String, function: String, vararg args: Any?): Any? {
    // Byte arrays are printed as text, so "hello".toByteArray() shows as hello rather than an
    // array reference.
    val shown = args.joinToString { if (it is ByteArray) String(it) else "$it" }
    return activity.host.call(module, function, *args).also { println("$module.$function($shown) -> $it") }
  }

  @Test
  fun run() {
    activity.host.eventListener = { source, name, payload ->
      println("event $source $name $payload")
      if (name == "onRequest") requests += payload
    }

    call("CallScreen", "setProximity", true)
    call("CallScreen", "setOverLockScreen", true)
    println("showWhenLocked: ${shadowOf(activity).showWhenLocked}, turnScreenOn: ${shadowOf(activity).turnScreenOn}")

    // Another app shares a text; the package manager picks the receiver the manifest declares.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "来自另一个应用的文字")
    // Resolving through the package manager shows which activity the manifest routes SEND to; !!
    // fails if none does.
    println("SEND goes to ${activity.packageManager.resolveActivity(send, 0)!!.activityInfo.name}")
    val receiver = Robolectric.buildActivity(ShareReceiverActivity::class.java, send).setup().get()
    // The receiver finishes only once its work has run, so the main looper is idled repeatedly
    // until it does.
    while (!receiver.isFinishing) {
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idle()
    }
    println("the receiver opened ${shadowOf(receiver).nextStartedActivity.data}")
    // The fresh draft has no owner yet, and an unowned draft is listed for any owner, so it
    // appears under u1.
    val draft = JSONArray(call("ShareInbox", "list", "u1") as String).getJSONObject(0)
    val draftId = draft.getString("id")
    // Setting owner u1 claims the draft; title is an extra field that save keeps.
    call("ShareInbox", "save", draftId, "u1", JSONObject(draft.toString()).put("owner", "u1").put("title", "标题").toString())
    call("ShareInbox", "list", "u1")
    call("ShareInbox", "remove", draftId, "u1")
    call("ShareInbox", "list", "u1")
    call("ShareInbox", "returnToSource")

    // Id 42 serves as the view tag that beginTextSelection looks up; the text is spannable, as in
    // the module's own test.
    activity.setContentView(TextView(activity).apply { id = 42; setText("hello world", TextView.BufferType.SPANNABLE) })
    shadowOf(Looper.getMainLooper()).idle()
    // Range 6 to 11 of "hello world" selects "world".
    call("MessageContextMenu", "beginTextSelection", 42, 6, 11)

    // Port 0 lets the server pick a free port, which port then reports.
    call("FileStreamProxy", "start", 0)
    Socket(InetAddress.getLoopbackAddress(), call("FileStreamProxy", "port") as Int).use { client ->
      client.getOutputStream().write("GET /clip.mp4 HTTP/1.1\r\nHost: 127.0.0.1\r\nRange: bytes=0-4\r\n\r\n".toByteArray())
      // The connection stays open until answered; this waits for the onRequest carrying the
      // request's uuid.
      val request = requests.poll(10, TimeUnit.SECONDS)!!
      // The 5 bytes of "hello" match the requested range bytes=0-4.
      call("FileStreamProxy", "respond", request["uuid"], 206, "Partial Content", mapOf("Content-Type" to "text/plain"), "hello".toByteArray())
      // readBytes returns only once the server closes the connection after the full answer.
      println("the client got:\n" + String(client.getInputStream().readBytes()))
    }
    call("FileStreamProxy", "isListening")
    call("FileStreamProxy", "stop")
    call("FileStreamProxy", "isListening")
  }
}
