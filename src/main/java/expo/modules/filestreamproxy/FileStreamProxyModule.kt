/*
 * Exposes StreamingHttpServer to JavaScript. Every incoming request becomes an onRequest event
 * carrying its uuid, method, uri and headers. The JavaScript side answers by that uuid, either in
 * one respond call or with beginResponse, then appendResponse calls, then endResponse. The server
 * lives as long as the module and is stopped when the host tears the module down.
 */
package expo.modules.filestreamproxy

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Runs [StreamingHttpServer] for the JavaScript side: each request arrives as onRequest, and is
 * answered whole (respond) or streamed (beginResponse, appendResponse, endResponse) by its uuid.
 */
class FileStreamProxyModule : Module() {
  private val server = StreamingHttpServer { uuid, method, uri, headers ->
    sendEvent("onRequest", mapOf("uuid" to uuid, "method" to method, "uri" to uri, "headers" to headers))
  }

  override fun definition() = ModuleDefinition {
    Name("FileStreamProxy")
    // The host rejects any event a definition does not declare, so sendEvent("onRequest") depends
    // on this line.
    Events("onRequest")
    AsyncFunction("start") { port: Int -> server.start(port) }
    Function("port") { server.port() }
    Function("isListening") { server.isListening }
    AsyncFunction("stop") { server.stop() }
    Function("respond") { uuid: String, statusCode: Int, statusDescription: String, headers: Map<String, String>, body: ByteArray ->
      server.respond(uuid, statusCode, statusDescription, headers, body)
    }
    Function("beginResponse") { uuid: String, statusCode: Int, statusDescription: String, headers: Map<String, String> ->
      server.beginResponse(uuid, statusCode, statusDescription, headers)
    }
    Function("appendResponse") { uuid: String, body: ByteArray -> server.appendResponse(uuid, body) }
    Function("endResponse") { uuid: String -> server.endResponse(uuid) }
    // Runs on host.destroy, which MainActivity.onDestroy calls, so the listening port is released
    // with the activity.
    OnDestroy { server.stop() }
  }
}
