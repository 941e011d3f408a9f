/*
 * Runs a Socket.IO server on a free port chosen at construction. Plain HTTP requests that the
 * Socket.IO handlers pass along go to the given ServidorLocal's responder, so route lookup and
 * request logging stay in that object. A handler placed ahead of the library's wrong-URL handler
 * does that answering. A connect listener keeps the last connected client in dispositivo, so the
 * test can send it events. The server starts in init and is listening once the constructor
 * returns.
 */
package com.draradex.mdm

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPipeline
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.ServerSocket

/**
 * Servidor Socket.IO do teste (namespace /dispositivos) na mesma porta das rotas HTTP de um
 * ServidorLocal, como o app espera: a URL do servidor serve às duas coisas.
 */
class ServidorOrdens(private val rotas: ServidorLocal) : AutoCloseable {
    /**
     * Binding port 0 makes the OS hand out a free port. The socket is then closed so that
     * Socket.IO can bind the same number.
     */
    private val porta = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$porta"
    /**
     * The connect listener writes this on a Netty thread and the test reads it from its own
     * thread, hence volatile. It is null until a client connects, and each new connection replaces
     * the previous one.
     */
    @Volatile var dispositivo: SocketIOClient? = null

    private val servidor = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        port = porta
        isAllowCustomRequests = true
        socketConfig.isReuseAddress = true
    })

    @ChannelHandler.Sharable
    private inner class Http : SimpleChannelInboundHandler<FullHttpRequest>() {
        override fun channelRead0(ctx: ChannelHandlerContext, req: FullHttpRequest) {
            // Only the status and body of the route's answer reach the client. Its extra headers
            // are not copied, and Content-Length is the real body size rather than tamanho.
            val r = rotas.responder(req.method().name(), QueryStringDecoder(req.uri()).path(), req.content().toString(Charsets.UTF_8))
            val resp = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(r.status), Unpooled.wrappedBuffer(r.corpo))
            HttpUtil.setContentLength(resp, r.corpo.size.toLong())
            ctx.writeAndFlush(resp)
        }
    }

    init {
        servidor.setPipelineFactory(object : SocketIOChannelInitializer() {
            override fun addSocketioHandlers(pipeline: ChannelPipeline) {
                super.addSocketioHandlers(pipeline)
                // Placing the handler before the wrong-URL handler lets requests that no Socket.IO
                // handler consumed reach the routes instead of being rejected.
                pipeline.addBefore(WRONG_URL_HANDLER, "rotas", Http())
            }
        })
        servidor.addNamespace("/dispositivos").addConnectListener { dispositivo = it }
        servidor.start()
    }

    /**
     * Stops only the Socket.IO server. The ServidorLocal given in the constructor is left for its
     * owner to close.
     */
    override fun close() = servidor.stop()
}
