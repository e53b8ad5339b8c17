package expo.modules.shareinbox

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A share the app refuses. The receiver toasts its message as it is, so it is meant for the user. */
class ShareRejected(message: String) : Exception(message)

/**
 * Stages one incoming share as a draft in root/<uuid>: the copies of its streams, then draft.json
 * (id, text, files, source), written last. The draft has no owner until the app claims it through
 * ShareInbox.save. A failure partway removes the half-made folder.
 */
fun stageShare(intent: Intent, root: File, contentResolver: ContentResolver, sourceApp: String?): JSONObject {
  @Suppress("DEPRECATION")
  val streams: List<Uri> = when (intent.action) {
    Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM))
    Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty().filterNotNull()
    else -> throw ShareRejected("不支持这种分享")
  }
  val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
  if (text.isEmpty() && streams.isEmpty()) throw ShareRejected("分享的内容是空的")
  val id = UUID.randomUUID().toString()
  val folder = File(root, id)
  try {
    check(folder.mkdirs())
    val files = JSONArray()
    streams.forEachIndexed { index, uri ->
      val copy = copyTarget(folder, displayName(contentResolver, uri), index)
      requireNotNull(contentResolver.openInputStream(uri)).use { input -> copy.outputStream().use { input.copyTo(it) } }
      val mimeType = contentResolver.getType(uri) ?: intent.type ?: "application/octet-stream"
      files.put(JSONObject().put("name", copy.name).put("path", copy.path).put("mimeType", mimeType).put("size", copy.length()))
    }
    val draft = JSONObject().put("id", id).put("text", text).put("files", files).put("source", sourceApp ?: JSONObject.NULL)
    File(folder, "draft.json").writeText(draft.toString())
    return draft
  } catch (error: Throwable) {
    folder.deleteRecursively()
    throw error
  }
}

/** The app's launch intent turned into one that opens the draft, as MainActivity's VIEW filter takes it. */
fun shareHandoffIntent(launchIntent: Intent, packageName: String, draft: JSONObject): Intent =
  Intent(launchIntent).setAction(Intent.ACTION_VIEW).setData(Uri.parse("$packageName://share-inbox/${draft.getString("id")}"))

private fun displayName(contentResolver: ContentResolver, uri: Uri): String? =
  contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
    ?.use { if (it.moveToFirst()) it.getString(0) else null }
    ?: uri.lastPathSegment

// Only the name's last element is kept, so a copy stays inside the folder. A name already taken, or
// the manifest's, gets the stream's index in front.
private fun copyTarget(folder: File, name: String?, index: Int): File {
  val base = File(name.orEmpty()).name.takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "file"
  val target = File(folder, base)
  return if (target.exists() || base == "draft.json") File(folder, "$index-$base") else target
}
