// Stands in for Expo's module host (expo-modules-core), which can neither run here nor be had as a
// jar. Written from the modules that call it, with only the members they use.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host that creates the module, before anything is called on it. */
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  /** Delivers one of the module's declared events to the host's listener. */
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.emit(this, name, body)
}
