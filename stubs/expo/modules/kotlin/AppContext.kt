// Stands in for Expo's module host (expo-modules-core and the React Native runtime that loads the
// modules in the app), which can neither run here nor be had as a jar. Written from the modules that
// call it: it does the host's part and no more. It creates the modules over one AppContext, calls a
// module's function by its name as the JavaScript side would, creates a module's view and sets its
// props by name, delivers module and view events to one listener, and runs every OnDestroy when torn
// down.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class AppContext(activity: Activity, modules: List<Module>) {
  /** The application's context, as React Native's context is. */
  val reactContext: Context? = activity.applicationContext
  val currentActivity: Activity? = activity

  /** Gets each event: its source (the module's name, or the view), its name and its payload. */
  @Volatile
  var eventListener: (source: Any, name: String, payload: Map<String, Any?>) -> Unit = { _, _, _ -> }

  private val definitions: Map<Module, ModuleDefinitionData> = modules.onEach { it.appContext = this }.associateWith { it.definition() }

  private fun definition(module: String) =
    requireNotNull(definitions.values.find { it.name == module }) { "no module $module" }

  private fun viewDefinition(view: View) =
    requireNotNull(definitions.values.mapNotNull { it.view }.find { it.viewClass.isInstance(view) }) { "no module has ${view.javaClass.name}" }

  /** Calls a module's function and hands back its result; its exception is thrown here. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val target = requireNotNull(definition(module).functions[function]) { "$module has no function $function" }
    require(args.size == target.arity) { "$module.$function takes ${target.arity} arguments" }
    return target.body(args.toList())
  }

  fun createView(module: String, context: Context = requireNotNull(currentActivity)): View {
    val viewClass = requireNotNull(definition(module).view) { "$module has no view" }.viewClass
    return viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, this)
  }

  fun setProp(view: View, name: String, value: Any?) =
    requireNotNull(viewDefinition(view).props[name]) { "${view.javaClass.simpleName} has no prop $name" }(view, value)

  /** React Native gives a view its tag as its id. */
  fun findView(viewTag: Int): View? = currentActivity?.findViewById(viewTag)

  fun destroy() = definitions.values.forEach { definition -> definition.onDestroy.forEach { it() } }

  internal fun emit(module: Module, name: String, payload: Map<String, Any?>) {
    val definition = requireNotNull(definitions[module]) { "the module is not in this host" }
    emit(definition.name, definition.events, name, payload)
  }

  internal fun emit(view: View, name: String, payload: Map<String, Any?>) = emit(view, viewDefinition(view).events, name, payload)

  // Like the JavaScript side, the listener hears only the events that the definition declares.
  private fun emit(source: Any, declared: Set<String>, name: String, payload: Map<String, Any?>) {
    require(name in declared) { "$name is not a declared event" }
    eventListener(source, name, payload)
  }
}
