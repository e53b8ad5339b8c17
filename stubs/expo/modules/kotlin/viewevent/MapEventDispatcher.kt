// Stands in for Expo's module host (expo-modules-core): the delegate behind a view's event property,
// written from the view that declares one. The property's name is the event's name.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { payload -> thisRef.appContext.emit(thisRef, property.name, payload) }
}
