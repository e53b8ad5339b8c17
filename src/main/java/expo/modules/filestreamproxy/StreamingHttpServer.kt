package expo.modules.filestreamproxy

import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.DefaultHttpContent
import io.netty.handler.codec.http.DefaultHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpObject
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.LastHttpContent
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * A loopback HTTP/1.1 server backed by Netty. Each incoming request is handed to [onRequest]
 * under a fresh uuid and answered later through that uuid.
 */
class StreamingHttpServer(private val onRequest: (uuid: String, method: String, uri: String, headers: Map<String, String>) -> Unit) {
  /**
   * Holds only the channel context, and responses are written to it from whatever thread calls the
   * respond methods; Netty queues writes made from other threads onto the channel's event loop.
   */
  private class Pending(val ctx: ChannelHandlerContext)

  private var boss: NioEventLoopGroup? = null
  private var worker: NioEventLoopGroup? = null
  private var channel: Channel? = null
  /**
   * An entry lives from request decode until respond or endResponse removes it, so any call with
   * an unknown or finished UUID returns without doing anything.
   */
  private val pending = ConcurrentHashMap<String, Pending>()
  /**
   * Stays -1 while not bound; otherwise it is the port actually bound, which differs from the
   * requested one when start is given 0.
   */
  private val boundPort = AtomicInteger(-1)

  val isListening: Boolean
    get() = channel?.isActive == true

  /**
   * Synchronized so that concurrent starts cannot both bind. It returns true without rebinding
   * when already listening, and false when binding fails.
   */
  @Synchronized
  fun start(port: Int): Boolean {
    if (isListening) {
      return true
    }
    // A single boss thread accepts connections, and the worker group does the per-connection I/O.
    val boss = NioEventLoopGroup(1)
    val worker = NioEventLoopGroup()
    return try {
      val bootstrap = ServerBootstrap()
        .group(boss, worker)
        .channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<SocketChannel>() {
          override fun initChannel(ch: SocketChannel) {
            ch.pipeline().addLast(HttpServerCodec())
            ch.pipeline().addLast(Handler())
          }
        })
      // sync blocks until the bind finishes and rethrows a bind failure; the catch then releases
      // both groups and reports false.
      val bound = bootstrap.bind(InetSocketAddress("127.0.0.1", port)).sync()
      channel = bound.channel()
      // Read back from the socket, so a request for port 0 resolves to the port the OS assigned.
      boundPort.set((channel!!.localAddress() as InetSocketAddress).port)
      this.boss = boss
      this.worker = worker
      true
    } catch (e: Exception) {
      boss.shutdownGracefully()
      worker.shutdownGracefully()
      false
    }
  }

  fun port(): Int = boundPort.get()

  fun stop() {
    // Waiting connections are closed and forgotten before the listener goes down, so a later
    // respond or stream call with their UUID finds nothing and returns.
    for (entry in pending.values) {
      entry.ctx.close()
    }
    pending.clear()
    channel?.close()?.syncUninterruptibly()
    channel = null
    boss?.shutdownGracefully()?.syncUninterruptibly()
    worker?.shutdownGracefully()?.syncUninterruptibly()
    boss = null
    worker = null
    boundPort.set(-1)
  }

  /** Complete a request with a buffered response. */
  fun respond(uuid: String, statusCode: Int, statusDescription: String, headers: Map<String, String>, body: ByteArray) {
    // Removed before writing, so a second respond or a later stream call with the same UUID is
    // ignored.
    val entry = pending.remove(uuid) ?: return
    val response = DefaultFullHttpResponse(
      HttpVersion.HTTP_1_1,
      HttpResponseStatus.valueOf(statusCode),
      Unpooled.wrappedBuffer(body)
    )
    for (header in headers) {
      // A header that Netty rejects is skipped on its own instead of failing the whole response.
      try {
        response.headers().set(header.key, header.value)
      } catch (_: Exception) {
        // ignored
      }
    }
    // Set after the caller's headers, so these values override any the caller supplied.
    response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.size)
    response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE)
    entry.ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
  }

  /** Open a streaming response: headers now, body chunks via [appendResponse] as they arrive,
   *  terminated by [endResponse]. */
  fun beginResponse(uuid: String, statusCode: Int, statusDescription: String, headers: Map<String, String>) {
    // Looked up without removing, so appendResponse and endResponse can still reach the context.
    // Unless the caller's headers give a length or transfer encoding, the body runs until the
    // connection closes.
    val entry = pending[uuid] ?: return
    val response = DefaultHttpResponse(
      HttpVersion.HTTP_1_1,
      HttpResponseStatus.valueOf(statusCode)
    )
    for (header in headers) {
      try {
        response.headers().set(header.key, header.value)
      } catch (_: Exception) {
        // ignored
      }
    }
    response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE)
    entry.ctx.writeAndFlush(response)
  }

  /**
   * Each chunk is flushed as soon as it is written.
   */
  fun appendResponse(uuid: String, body: ByteArray) {
    val entry = pending[uuid] ?: return
    entry.ctx.writeAndFlush(DefaultHttpContent(Unpooled.wrappedBuffer(body)))
  }

  fun endResponse(uuid: String) {
    val entry = pending.remove(uuid) ?: return
    // The empty last content ends the message in the codec, and the connection closes once it is
    // written.
    entry.ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT).addListener(ChannelFutureListener.CLOSE)
  }

  private inner class Handler : SimpleChannelInboundHandler<HttpObject>() {
    override fun channelRead0(ctx: ChannelHandlerContext, msg: HttpObject) {
      // The codec emits the request head followed by content parts; only the head registers an
      // exchange.
      if (msg is HttpRequest) {
        // A malformed request is closed with no response and no callback.
        if (msg.decoderResult().isFailure) {
          ctx.close()
          return
        }
        val uuid = UUID.randomUUID().toString()
        val headers = mutableMapOf<String, String>()
        // Header names map to single values, so a repeated header keeps only its last value.
        for (entry in msg.headers()) {
          headers[entry.key] = entry.value
        }
        // Registered before the callback so that a callback that answers synchronously can find
        // the entry.
        pending[uuid] = Pending(ctx)
        onRequest(uuid, msg.method().name(), msg.uri(), headers)
      }
      // Request body content is ignored.
    }

    @Deprecated("Deprecated in Java")
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
      // The entry for this connection stays in the pending map until it is answered or stop runs.
      ctx.close()
    }
  }
}
