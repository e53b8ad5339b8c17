/*
 * Tests MessageContextMenu's view and its beginTextSelection function on a Robolectric
 * MainActivity. menuView builds the view through the host, sets its actions and selectionMode
 * props and shows it. longPress holds a touch down past the long-press timeout and returns the
 * popup, if one opened. The action list carries the rules: an entry with no key stays out of the
 * menu, a disabled one shows disabled and sends nothing, and selection mode opens no popup.
 */
package expo.modules.messagecontextmenu

import android.os.Looper
import android.os.SystemClock
import android.view.ActionMode
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.PopupMenu
import android.widget.TextView
import com.valdarex.desktop.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MessageContextMenuTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * Each onAction is kept with its source view, so a test can check which view sent the key.
   */
  private val events = mutableListOf<Pair<Any, Map<String, Any?>>>()

  private fun menuView(actions: List<Map<String, Any>>, selectionMode: Boolean = false): View {
    // Reassigned on every build, so only the latest listener collects.
    activity.host.eventListener = { source, name, payload -> if (name == "onAction") events += source to payload }
    val view = activity.host.createView("MessageContextMenu")
    activity.host.setProp(view, "actions", actions)
    activity.host.setProp(view, "selectionMode", selectionMode)
    activity.setContentView(view)
    return view
  }

  private fun longPress(view: View): PopupMenu? {
    val time = SystemClock.uptimeMillis()
    // Only ACTION_DOWN is sent, with no ACTION_UP, so the press stays held while the clock
    // advances.
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
    // Advancing 100 ms past the timeout lets the posted long-press callback run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
    // Null when no popup was shown, which is what selection mode expects.
    return ShadowPopupMenu.getLatestPopupMenu()
  }

  /**
   * The third entry has no key, and the first test expects only the first two labels in the menu.
   */
  private val actions = listOf(
    mapOf("key" to "copy", "label" to "复制"),
    mapOf("key" to "del", "label" to "删除", "disabled" to true),
    mapOf("label" to "无键"),
  )

  @Test
  fun aLongPressOpensTheActionsAndChoosingOneSendsItsKey() {
    val view = menuView(actions)
    val menu = longPress(view)!!.menu
    assertEquals(listOf("复制", "删除"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
    assertTrue(menu.getItem(0).isEnabled)
    assertFalse(menu.getItem(1).isEnabled)
    // Choosing the first item should send exactly {key: copy} from this view.
    menu.performIdentifierAction(menu.getItem(0).itemId, 0)
    assertEquals(listOf<Pair<Any, Map<String, Any?>>>(view to mapOf("key" to "copy")), events)
  }

  @Test
  fun theMenuRules() {
    // In selection mode a long press opens nothing.
    assertNull(longPress(menuView(actions, selectionMode = true)))
    // A disabled action, chosen all the same, sends nothing.
    val menu = longPress(menuView(actions))!!.menu
    // Item 1 is the disabled entry; performing it directly still sends no event.
    menu.performIdentifierAction(menu.getItem(1).itemId, 0)
    assertEquals(emptyList<Any>(), events)
  }

  @Test
  fun beginTextSelectionSelectsTheRangeWithHandlesOnly() {
    val text = TextView(activity).apply {
      id = 42
      setText("hello world", TextView.BufferType.SPANNABLE)
    }
    activity.setContentView(text)
    shadowOf(Looper.getMainLooper()).idle()
    // Range 6 to 11 of "hello world" is "world"; true means a TextView was found and selected.
    assertEquals(true, activity.host.call("MessageContextMenu", "beginTextSelection", 42, 6, 11))
    // The installed mode stays up, and its menu stays empty: handles, no toolbar items.
    val mode = text.startActionMode(text.customSelectionActionModeCallback, ActionMode.TYPE_FLOATING)!!
    mode.menu.add("复制")
    mode.invalidate()
    assertEquals(0, mode.menu.size())
    // Idling lets pending selection work run before the range is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    assertEquals("world", text.text.substring(text.selectionStart, text.selectionEnd))
  }

  @Test
  fun beginTextSelectionNeedsATextView() {
    activity.setContentView(View(activity).apply { id = 7 })
    // Id 7 is a plain View and id 8 matches no view, so both calls return false.
    assertEquals(false, activity.host.call("MessageContextMenu", "beginTextSelection", 7, 0, 1))
    assertEquals(false, activity.host.call("MessageContextMenu", "beginTextSelection", 8, 0, 1))
  }
}
