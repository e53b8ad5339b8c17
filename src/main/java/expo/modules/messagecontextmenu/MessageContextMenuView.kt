/*
 * Wraps child views and, on a long press, shows a PopupMenu built from the actions prop, then
 * emits onAction with the chosen item's key. dispatchTouchEvent passes events to a GestureDetector
 * unless selectionMode is on. Once the menu opens, the view sends its children a cancel and
 * swallows the rest of that gesture until the next ACTION_DOWN. Turning selectionMode on, or
 * detaching the view, dismisses any open menu.
 */
package expo.modules.messagecontextmenu

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.PopupMenu
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

@SuppressLint("ClickableViewAccessibility")
class MessageContextMenuView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  val onAction by MapEventDispatcher()

  /**
   * Entries without a String key and a String label are left out of the menu; an entry whose
   * disabled value is true is shown greyed out.
   */
  var actions: List<Map<String, Any>> = emptyList()

  var selectionMode = false
    set(value) {
      field = value
      if (value) {
        popup?.dismiss()
        popup = null
      }
    }

  private var popup: PopupMenu? = null
  private var menuOpened = false

  private val detector = GestureDetector(
    context,
    object : GestureDetector.SimpleOnGestureListener() {
      // Returning true here keeps the detector tracking the gesture, so it can report the long
      // press.
      override fun onDown(e: MotionEvent) = true

      override fun onLongPress(e: MotionEvent) {
        if (selectionMode || actions.isEmpty()) {
          return
        }
        val menu = PopupMenu(context, this@MessageContextMenuView)
        val validActions = actions.filter { it["key"] is String && it["label"] is String }
        // Each item id is its index in validActions, not in actions. For example, if actions[1]
        // lacks a label, actions[2] gets id 1.
        validActions.forEachIndexed { index, action ->
          val item = menu.menu.add(0, index, index, action["label"] as String)
          item.isEnabled = action["disabled"] != true
        }
        menu.setOnMenuItemClickListener { item ->
          val action = validActions.getOrNull(item.itemId)
          // Rechecked at click time because selectionMode may have been turned on while the menu
          // was open.
          if (!selectionMode && action != null && action["disabled"] != true) {
            onAction(mapOf("key" to (action["key"] as String)))
          }
          true
        }
        menu.setOnDismissListener { popup = null }
        popup?.dismiss()
        popup = menu
        menuOpened = true
        // Cancel the touch stream for the children now that the long press opened the menu.
        val cancel = MotionEvent.obtain(e)
        cancel.action = MotionEvent.ACTION_CANCEL
        // Goes to the parent class directly, because this class's override would pass the event to
        // the detector and then swallow it once menuOpened is set.
        super@MessageContextMenuView.dispatchTouchEvent(cancel)
        cancel.recycle()
        menu.show()
      }
    }
  )

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
      menuOpened = false
    }
    if (!selectionMode) {
      detector.onTouchEvent(event)
    }
    if (menuOpened) {
      return true
    }
    return super.dispatchTouchEvent(event)
  }

  override fun onDetachedFromWindow() {
    popup?.dismiss()
    popup = null
    super.onDetachedFromWindow()
  }
}
