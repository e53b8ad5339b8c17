/*
 * Exercises FileStreamProxy over a real loopback socket. A client sends a raw HTTP GET, the
 * module's onRequest event is captured into a queue, and the test answers by uuid, whole or
 * streamed, then reads the bytes back. It also pins the server rules: a repeated start keeps its
 * port, only the first answer to a request counts, and a port held by another socket makes start
 * return false. tearDown destroys the activity, which stops the server through the module's
 * OnDestroy.
 */
package expo.modules.filestreamproxy

import com.valdarex.desktop.MainActivity
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileStreamProxyTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val host = controller.get().host
  /**
   * Events arrive from the server's side while the test waits on its own thread, so a blocking
   * queue hands them over.
   */
  private val requests = LinkedBlockingQueue<Map<String, Any?>>()

  init {
    // Set at construction, before any test sends a request, and filtered to this module's
    // onRequest.
    host.eventListener = { source, name, payload -> if (source == "FileStreamProxy" && name == "onRequest") requests += payload }
  }

  @After
  fun tearDown() {
    controller.pause().stop().destroy()
  }

  private fun call(function: String, vararg args: Any?) = host.call("FileStreamProxy", function, *args)

  /** An HTTP client on loopback: sends a GET and hands back the request as the module saw it. */
  private fun get(path: String, vararg headers: String): Pair<Socket, Map<String, Any?>> {
    // Reads the port of the running server, so start must have been called first.
    val socket = Socket(InetAddress.getLoopbackAddress(), call("port") as Int)
    // A 10-second read timeout makes a missing answer fail the test instead of hanging it.
    socket.soTimeout = 10_000
    val head = (listOf("GET $path HTTP/1.1", "Host: 127.0.0.1") + headers).joinToString("\r\n", postfix = "\r\n\r\n")
    socket.getOutputStream().apply { write(head.toByteArray()); flush() }
    // poll gives null after 10 seconds with no event, and !! turns that into a failure.
    return socket to requests.poll(10, TimeUnit.SECONDS)!!
  }

  /** The whole response, read until the server closes the connection. */
  private fun Socket.response() = use { String(getInputStream().readBytes()) }

  @Test
  fun aRequestIsAnsweredWhole() {
    assertEquals(true, call("start", 0))
    assertTrue((call("port") as Int) > 0)
    val (client, request) = get("/clip.mp4?x=1", "Range: bytes=0-4")
    assertEquals("GET", request["method"])
    assertEquals("/clip.mp4?x=1", request["uri"])
    // Header names reach JavaScript spelled as the client sent them.
    assertEquals("bytes=0-4", (request["headers"] as Map<*, *>)["Range"])
    call("respond", request["uuid"], 206, "Partial Content", mapOf("Content-Type" to "text/plain"), "hello".toByteArray())
    val response = client.response()
    assertTrue(response, response.startsWith("HTTP/1.1 206 Partial Content\r\n"))
    // Compared ignoring case, so only the header's presence and value are pinned.
    assertTrue(response, response.contains("content-type: text/plain\r\n", ignoreCase = true))
    // The body follows the blank line directly, with no framing between them.
    assertTrue(response, response.endsWith("\r\n\r\nhello"))
    call("stop")
    assertEquals(false, call("isListening"))
  }

  @Test
  fun aRequestIsAnsweredStreamed() {
    call("start", 0)
    val (client, request) = get("/live")
    val uuid = request["uuid"]
    call("beginResponse", uuid, 200, "OK", mapOf("Content-Type" to "text/plain"))
    call("appendResponse", uuid, "hel".toByteArray())
    call("appendResponse", uuid, "lo".toByteArray())
    call("endResponse", uuid)
    val response = client.response()
    assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"))
    // The two appended pieces, "hel" and "lo", arrive joined as one body.
    assertTrue(response, response.endsWith("\r\n\r\nhello"))
  }

  @Test
  fun theServerRules() {
    // A repeated start keeps its port.
    call("start", 0)
    val port = call("port")
    assertEquals(true, call("start", 0))
    assertEquals(port, call("port"))
    // Once a request is answered, further answers to it do nothing.
    val (client, request) = get("/once")
    val uuid = request["uuid"]
    call("respond", uuid, 200, "OK", emptyMap<String, String>(), "first".toByteArray())
    // After the first respond, this respond and the append and end calls after it leave the
    // response unchanged.
    call("respond", uuid, 500, "Error", emptyMap<String, String>(), "second".toByteArray())
    call("appendResponse", uuid, "third".toByteArray())
    call("endResponse", uuid)
    val response = client.response()
    assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n") && response.endsWith("\r\n\r\nfirst"))
    // A port that another socket holds cannot be taken.
    call("stop")
    // A loopback server socket with backlog 1 holds a free port, and start on that port has to
    // fail.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { taken ->
      assertEquals(false, call("start", taken.localPort))
      assertFalse(call("isListening") as Boolean)
    }
  }
}
