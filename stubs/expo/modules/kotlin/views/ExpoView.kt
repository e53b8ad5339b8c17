// Stands in for Expo's module host (expo-modules-core): the base of a module's native view,
// written from the view that extends it.
package expo.modules.kotlin.views

import android.content.Context
import android.view.ViewGroup
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : ViewGroup(context) {
  // Each child fills the view, as the one message the JavaScript side renders inside it does.
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    for (index in 0 until childCount) getChildAt(index).layout(0, 0, right - left, bottom - top)
  }
}
