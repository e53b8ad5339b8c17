// Stands in for Expo's module host (expo-modules-core): the definition DSL that the modules call,
// written from those callers. A function's arguments reach its lambda as the caller gives them.
package expo.modules.kotlin.modules

import android.view.View
import kotlin.reflect.KClass

class ModuleFunction(val arity: Int, val body: (List<Any?>) -> Any?)

class ViewDefinition(val viewClass: KClass<out View>, val events: Set<String>, val props: Map<String, (View, Any?) -> Unit>)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, ModuleFunction>,
  val events: Set<String>,
  val onDestroy: List<() -> Unit>,
  val view: ViewDefinition?,
)

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name: String? = null
  private val functions = mutableMapOf<String, ModuleFunction>()
  private val events = mutableSetOf<String>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private var view: ViewDefinition? = null

  fun Name(name: String) {
    this.name = name
  }

  // The 0-argument forms are members and the others extensions: Kotlin would otherwise find a
  // lambda with no declared parameters ambiguous between the 0- and the 1-argument form.
  fun <R> Function(name: String, body: () -> R) = define(name, 0) { body() }

  // The host answers an async function as it answers any other: with its result or its exception.
  fun <R> AsyncFunction(name: String, body: () -> R) = Function(name, body)

  fun Events(vararg names: String) {
    events += names
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(block).build()
  }

  private fun define(name: String, arity: Int, body: (List<Any?>) -> Any?) {
    functions[name] = ModuleFunction(arity, body)
  }

  internal fun build() = ModuleDefinitionData(requireNotNull(name) { "a module needs a Name" }, functions, events, onDestroy, view)

  // The other forms are extensions declared here, so that a module finds them without an import.
  @Suppress("UNCHECKED_CAST")
  fun <P0, R> ModuleDefinitionBuilder.Function(name: String, body: (P0) -> R) =
    define(name, 1) { body(it[0] as P0) }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, R> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1) -> R) =
    define(name, 2) { body(it[0] as P0, it[1] as P1) }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, R> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1, P2) -> R) =
    define(name, 3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, P3, R> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1, P2, P3) -> R) =
    define(name, 4) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, P3, P4, R> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1, P2, P3, P4) -> R) =
    define(name, 5) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  fun <P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0) -> R) = Function(name, body)

  fun <P0, P1, R> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0, P1) -> R) = Function(name, body)

  fun <P0, P1, P2, R> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0, P1, P2) -> R) = Function(name, body)

  fun <P0, P1, P2, P3, R> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) = Function(name, body)

  fun <P0, P1, P2, P3, P4, R> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> R) =
    Function(name, body)
}

@Suppress("FunctionName")
class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  private val events = mutableSetOf<String>()
  private val props = mutableMapOf<String, (View, Any?) -> Unit>()

  fun Events(vararg names: String) {
    events += names
  }

  @Suppress("UNCHECKED_CAST")
  fun <P> Prop(name: String, body: (T, P) -> Unit) {
    props[name] = { view, value -> body(view as T, value as P) }
  }

  internal fun build() = ViewDefinition(viewClass, events, props)
}
