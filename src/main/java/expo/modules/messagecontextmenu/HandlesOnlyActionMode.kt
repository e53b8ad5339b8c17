package expo.modules.messagecontextmenu

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

/**
 * The selection action mode that beginTextSelection installs: it keeps the mode going, so the
 * selection and its handles stay, and empties its menu, so no toolbar items show.
 */
object HandlesOnlyActionMode : ActionMode.Callback {
  override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
    menu.clear()
    return true
  }

  override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
    menu.clear()
    return true
  }

  override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false

  override fun onDestroyActionMode(mode: ActionMode) = Unit
}
