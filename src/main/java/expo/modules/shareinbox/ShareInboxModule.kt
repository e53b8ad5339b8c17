/*
 * Keeps shared drafts for JavaScript as draft.json files, one in each id-named folder under
 * share-inbox in the app's files directory, and lets the script list, update and delete them per
 * owner. Save and remove first load the stored draft through owned, which checks the id format
 * and, when the draft names an owner, that it matches. A draft with no owner field passes for any
 * non-empty owner.
 */
package expo.modules.shareinbox

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import org.json.JSONObject

class ShareInboxModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ShareInbox")
    // The array is sent back as a JSON string, oldest folder first.
    AsyncFunction("list") { owner: String -> listShareDrafts(root(), owner).toString() }
    AsyncFunction("save") { id: String, owner: String, draft: String ->
      val current = owned(id, owner)
      val next = JSONObject(draft)
      // The new draft must carry the same id and owner, so it cannot be moved to another folder or
      // account.
      require(next.getString("id") == id && next.getString("owner") == owner)
      // Stored text and files overwrite whatever the caller sent, so save cannot change them.
      next.put("text", current.getString("text")).put("files", current.getJSONArray("files"))
      val dir = folder(id)
      // The temp file is created in the same folder and then renamed over draft.json; finally
      // removes it if the rename failed.
      val temporary = File.createTempFile("draft-", ".tmp", dir)
      try {
        temporary.writeText(next.toString())
        require(temporary.renameTo(File(dir, "draft.json")))
      } finally {
        temporary.delete()
      }
    }
    AsyncFunction("returnToSource") {
      // Resolves to false when there is no current activity.
      appContext.currentActivity?.moveTaskToBack(true) ?: false
    }
    AsyncFunction("remove") { id: String, owner: String ->
      owned(id, owner)
      require(folder(id).deleteRecursively())
    }
  }

  private fun root() = File(requireNotNull(appContext.reactContext).filesDir, "share-inbox").also { it.mkdirs() }
  private fun folder(id: String): File {
    // Only 36 hex digits or hyphens are accepted, so an id cannot contain path separators or dots.
    require(Regex("[a-fA-F0-9-]{36}").matches(id))
    return File(root(), id)
  }
  private fun owned(id: String, owner: String): JSONObject {
    require(owner.isNotEmpty())
    val draft = JSONObject(File(folder(id), "draft.json").readText())
    if (draft.has("owner")) require(draft.getString("owner") == owner) { "分享属于其他账号" }
    return draft
  }
}

fun listShareDrafts(root: File, owner: String): org.json.JSONArray {
  val output = org.json.JSONArray()
  // A missing root gives an empty array, and a draft.json that cannot be read or parsed is
  // skipped.
  root.listFiles()?.sortedBy { it.lastModified() }?.forEach { folder ->
    val manifest = File(folder, "draft.json")
    if (manifest.exists()) {
      val draft = runCatching { JSONObject(manifest.readText()) }.getOrNull()
      if (draft != null && (!draft.has("owner") || draft.optString("owner") == owner)) output.put(draft)
    }
  }
  return output
}
