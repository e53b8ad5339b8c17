package expo.modules.messagecontextmenu

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Selection
import android.text.Spannable
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.FutureTask

// Starts a native text selection on a TextView by replaying down -> long-press -> up at the
// start offset, then re-applies the requested range once the long press has settled.
fun beginTextSelection(view: View, start: Int, end: Int): Boolean {
  val textView = (view as? TextView) ?: return false
  val spannable = (textView.text as? Spannable) ?: return false
  val layout = textView.layout ?: return false
  // Clamps the range into the text, with end never before start. Example: length 10, start -3, end
  // 2 gives 0..2; start 15 gives 10..10.
  val selectionStart = start.coerceIn(0, spannable.length)
  val selectionEnd = end.coerceIn(selectionStart, spannable.length)
  textView.customSelectionActionModeCallback = HandlesOnlyActionMode
  textView.requestFocus()
  Selection.setSelection(spannable, selectionStart)
  val line = layout.getLineForOffset(selectionStart)
  // Converts layout coordinates to view coordinates: padding is added and scroll removed. y is the
  // vertical middle of the line.
  val x = layout.getPrimaryHorizontal(selectionStart) + textView.totalPaddingLeft + 1f
  val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f +
    textView.totalPaddingTop - textView.scrollY
  val downTime = SystemClock.uptimeMillis()
  val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0)
  textView.onTouchEvent(down)
  down.recycle()
  textView.performLongClick(x, y)
  // The up event reuses downTime so it pairs with the synthetic down as one gesture.
  val up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0)
  textView.onTouchEvent(up)
  up.recycle()
  // Re-applies the full range after the long press has set its own selection. It is clamped again
  // because the text may have changed, and skipped if the view is detached.
  textView.postDelayed({
    if (textView.isAttachedToWindow) {
      Selection.setSelection(
        textView.text as Spannable,
        selectionStart.coerceAtMost(textView.text.length),
        selectionEnd.coerceAtMost(textView.text.length)
      )
    }
  }, 250L)
  return true
}

class MessageContextMenuModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MessageContextMenu")
    View(MessageContextMenuView::class) {
      Events("onAction")
      Prop("actions") { view: MessageContextMenuView, actions: List<Map<String, Any>> -> view.actions = actions }
      Prop("selectionMode") { view: MessageContextMenuView, selectionMode: Boolean -> view.selectionMode = selectionMode }
    }
    // False where no view has the tag.
    AsyncFunction("beginTextSelection") { viewTag: Int, start: Int, end: Int ->
      onUiThread { appContext.findView(viewTag)?.let { beginTextSelection(it, start, end) } ?: false }
    }
  }
}

// Views are looked up and touched on the UI thread only; a caller on another thread waits for the answer.
private fun <T> onUiThread(block: () -> T): T {
  if (Looper.myLooper() == Looper.getMainLooper()) return block()
  val task = FutureTask(block)
  Handler(Looper.getMainLooper()).post(task)
  return task.get()
}
