/*
 * Tests the share inbox end to end. SenderProvider plays the sending app's content provider,
 * share() routes an intent through the package manager to ShareReceiverActivity and waits for it
 * to finish, and ShareInbox is called through MainActivity's host. The tests check the staged
 * draft on disk and the VIEW handoff to MainActivity, list order, which fields save may change,
 * and removal. They also cover returning to the source, the owner and id rules, and that a refused
 * or failed share leaves no folder behind.
 */
package expo.modules.shareinbox

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.valdarex.desktop.MainActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The sharing app: serves its files by name, as a FileProvider does. */
class SenderProvider : ContentProvider() {
  override fun onCreate() = true
  /**
   * Serves the file in the cache directory named by the uri's last segment, where stream() writes
   * it.
   */
  private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("shared-" + uri.lastPathSegment)) }
  /**
   * Every uri reports text/plain, and stageShare takes the resolver's type ahead of the intent's.
   */
  override fun getType(uri: Uri) = "text/plain"
  /**
   * A uri with no backing file makes the open throw FileNotFoundException, which the failure test
   * relies on.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ShareInboxTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The folder the receiver stages drafts into; drafts sit at share-inbox/<id>.
   */
  private val inbox = File(app.filesDir, "share-inbox")

  @Before
  fun sender() {
    Robolectric.setupContentProvider(SenderProvider::class.java, "sender")
  }

  private fun stream(name: String, content: String): Uri {
    File(app.cacheDir, name).writeText(content)
    // The uri's last segment is the file name, so file() finds what was written here.
    return Uri.parse("content://sender/$name")
  }

  /** Sends the share through the package manager, as another app does, and waits for the receiver to finish. */
  private fun share(intent: Intent): Activity {
    // Resolving the intent proves the manifest routes it to ShareReceiverActivity before the
    // receiver is built directly.
    val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
    assertEquals(ShareReceiverActivity::class.java.name, target.name)
    val receiver = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
    // A 10-second deadline ends the wait on a receiver that never finishes, and the assertion
    // after it reports that case.
    val deadline = System.currentTimeMillis() + 10_000
    while (!receiver.isFinishing && System.currentTimeMillis() < deadline) {
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue(receiver.isFinishing)
    return receiver
  }

  /**
   * Built per test; its host serves the ShareInbox calls and runs in the same application as the
   * receiver.
   */
  private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /**
   * list returns a JSON array as a string.
   */
  private fun list(owner: String) = JSONArray(main.host.call("ShareInbox", "list", owner) as String)

  private fun shareText(text: String) = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

  /**
   * Assumes exactly one draft, as each test that uses it shares once.
   */
  private fun onlyDraft() = list("u1").getJSONObject(0)

  @Test
  fun aShareBecomesADraftAndOpensTheApp() {
    val receiver = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, stream("a.txt", "hello")))
    // single() fails unless exactly one draft folder was staged.
    val draft = JSONObject(inbox.listFiles()!!.single().resolve("draft.json").readText())
    // A share with only a stream stages an empty text.
    assertEquals("", draft.getString("text"))
    val file = draft.getJSONArray("files").getJSONObject(0)
    assertEquals("shared-a.txt", file.getString("name"))
    assertEquals("text/plain", file.getString("mimeType"))
    // 5 is the byte length of "hello".
    assertEquals(5, file.getLong("size"))
    assertEquals(File(inbox, draft.getString("id") + "/shared-a.txt").path, file.getString("path"))
    assertEquals("hello", File(file.getString("path")).readText())
    val handoff = shadowOf(receiver).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, handoff.action)
    // The handoff uri is the package name as scheme, then share-inbox and the draft id, as
    // shareHandoffIntent builds it.
    assertEquals(Uri.parse("com.valdarex.desktop://share-inbox/" + draft.getString("id")), handoff.data)
    assertEquals(MainActivity::class.java.name, handoff.component!!.className)
  }

  @Test
  fun listGivesTheDraftsOldestFirst() {
    shareText("first")
    // Spaces the shares apart so the three drafts differ in age and the oldest-first order is
    // visible.
    Thread.sleep(20)
    share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, stream("one.txt", "1")))
    Thread.sleep(20)
    val two = arrayListOf(stream("x.txt", "x"), stream("y.txt", "y"))
    // Two streams in one SEND_MULTIPLE make one draft with two files.
    share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, two))
    val drafts = list("u1")
    assertEquals(3, drafts.length())
    assertEquals("first", drafts.getJSONObject(0).getString("text"))
    assertEquals(1, drafts.getJSONObject(1).getJSONArray("files").length())
    val files = drafts.getJSONObject(2).getJSONArray("files")
    // Files are staged in the order of the intent's stream list, x then y.
    assertEquals(listOf("x", "y"), (0 until 2).map { File(files.getJSONObject(it).getString("path")).readText() })
  }

  @Test
  fun saveChangesFieldsButNeverTextAndFiles() {
    shareText("hello")
    val id = onlyDraft().getString("id")
    // The edit tries to replace text and files along with adding note; save must take only note.
    val edit = JSONObject().put("id", id).put("owner", "u1").put("note", "n").put("text", "changed").put("files", JSONArray())
    main.host.call("ShareInbox", "save", id, "u1", edit.toString())
    val saved = onlyDraft()
    assertEquals("n", saved.getString("note"))
    assertEquals("hello", saved.getString("text"))
    // The text-only share staged no files, so 0 is also the stored list.
    assertEquals(0, saved.getJSONArray("files").length())
    // The save set owner u1, so another owner no longer sees the draft.
    assertEquals(0, list("u2").length())
  }

  @Test
  fun removeDeletesTheDraft() {
    shareText("hello")
    main.host.call("ShareInbox", "remove", onlyDraft().getString("id"), "u1")
    assertEquals(0, list("u1").length())
    // Removing also deletes the draft's folder on disk.
    assertEquals(0, inbox.listFiles()!!.size)
  }

  @Test
  fun returnToSourceSendsTheTaskToTheBack() {
    assertEquals(true, main.host.call("ShareInbox", "returnToSource"))
    assertTrue(shadowOf(main).isTaskMovedToBack)
  }

  @Test
  fun theInboxRules() {
    shareText("hello")
    val draft = onlyDraft()
    val id = draft.getString("id")
    // A draft with no owner is seen by any owner, and is claimed by a save.
    assertEquals(id, list("anyone").getJSONObject(0).getString("id"))
    main.host.call("ShareInbox", "save", id, "u1", JSONObject(draft.toString()).put("owner", "u1").toString())
    assertEquals(0, list("u2").length())
    // A foreign owner can neither save nor remove it.
    val foreign = JSONObject(draft.toString()).put("owner", "u2").toString()
    // With the draft claimed by u1, both save and remove from u2 are refused with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { main.host.call("ShareInbox", "save", id, "u2", foreign) }
    assertThrows(IllegalArgumentException::class.java) { main.host.call("ShareInbox", "remove", id, "u2") }
    // An id that is no UUID never reaches the file system.
    assertThrows(IllegalArgumentException::class.java) { main.host.call("ShareInbox", "remove", "../../shared_prefs/x", "u1") }
    assertEquals(1, list("u1").length())
  }

  @Test
  fun aRefusedOrFailedShareLeavesNothing() {
    // Neither text nor stream: the receiver toasts the ShareRejected message for an empty share
    // and starts no handoff.
    val empty = share(Intent(Intent.ACTION_SEND).setType("text/plain"))
    assertEquals("分享的内容是空的", ShadowToast.getTextOfLatestToast())
    assertEquals(null, shadowOf(empty).nextStartedActivity)
    // A stream that cannot be read, after one that could, removes the half-made folder.
    val streams = arrayListOf(stream("x.txt", "x"), Uri.parse("content://sender/missing.txt"))
    share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams))
    // The toast carries the failing exception's class name.
    assertEquals("分享失败：FileNotFoundException", ShadowToast.getTextOfLatestToast())
    // stageShare's catch deletes the half-made folder, leaving the inbox empty.
    assertEquals(0, inbox.listFiles()!!.size)
  }
}
