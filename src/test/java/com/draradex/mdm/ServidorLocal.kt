package com.draradex.mdm

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** Servidor HTTP do próprio teste em 127.0.0.1; rota sem resposta definida devolve 404. */
class ServidorLocal : AutoCloseable {
    /** tamanho: o Content-Length anunciado, que pode passar do corpo enviado. */
    class Resposta(val status: Int, val corpo: ByteArray, val cabecalhos: Map<String, String> = emptyMap(), val tamanho: Long = corpo.size.toLong())

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val rotas = ConcurrentHashMap<String, (String) -> Resposta>()

    /** Pedidos recebidos, como "MÉTODO /caminho corpo". */
    val pedidos = CopyOnWriteArrayList<String>()
    /** Cabeçalhos Authorization recebidos, na ordem. */
    val autorizacoes = CopyOnWriteArrayList<String>()
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { troca ->
            troca.requestHeaders.getFirst("Authorization")?.let { autorizacoes += it }
            val resposta = responder(troca.requestMethod, troca.requestURI.path, troca.requestBody.readBytes().toString(Charsets.UTF_8))
            resposta.cabecalhos.forEach { (k, v) -> troca.responseHeaders.add(k, v) }
            troca.sendResponseHeaders(resposta.status, if (resposta.tamanho == 0L) -1 else resposta.tamanho)
            runCatching { troca.responseBody.use { it.write(resposta.corpo) } }
        }
        http.start()
    }

    fun rota(chave: String, resposta: (String) -> Resposta) { rotas[chave] = resposta }
    fun rota(chave: String, status: Int, json: String) = rota(chave) { _ -> json(status, json) }

    /** Registra o pedido e devolve a resposta da rota "MÉTODO /caminho". */
    fun responder(metodo: String, caminho: String, corpo: String): Resposta {
        pedidos += "$metodo $caminho $corpo".trim()
        return rotas["$metodo $caminho"]?.invoke(corpo) ?: json(404, """{"mensagem":"Não encontrado"}""")
    }

    override fun close() = http.stop(0)

    companion object {
        fun json(status: Int, texto: String) = Resposta(status, texto.toByteArray(), mapOf("Content-Type" to "application/json"))
    }
}
