/*
 * Keeps one Socket.IO connection from this device to the server's "/dispositivos" namespace and
 * turns server events into calls on OuvinteEventosDispositivo. conectar builds the options (serial
 * in the query, optional token in auth, unlimited reconnection), attaches every handler, then
 * connects and stores the socket. desconectar tears it down, so a later conectar builds a fresh
 * socket. Block, update and app-install payloads arrive as a JSONObject or a JSON string and are
 * read into plain values before the listener is called. Parse failures are logged and the event is
 * dropped.
 */
package com.draradex.mdm.rede

import android.util.Log
import com.google.gson.Gson
import com.draradex.mdm.dominio.modelo.DadosCobrancaBloqueio
import com.draradex.mdm.utilitarios.GerenciadorDistribuicaoApps
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

class ClienteWebSocketDispositivo(
    private val urlServidor: String,
    private val numeroSerial: String,
    private val ouvinte: OuvinteEventosDispositivo,
    private val tokenDispositivo: String? = null
) {

    private var socket: Socket? = null
    private val TAG = "ClienteWebSocket"

    private val gson = Gson()

    fun conectar() {
        // Skips setup only when the current socket reports connected; otherwise a new socket is
        // built and replaces the stored one.
        if (socket?.connected() == true) return
        
        try {
            val opcoes = IO.Options()
            opcoes.query = "serial=$numeroSerial"
            // Envia o token no campo auth do handshake Socket.IO.
            if (!tokenDispositivo.isNullOrBlank()) {
                opcoes.auth = mapOf("token" to tokenDispositivo)
            }
            opcoes.reconnection = true
            // Retries are effectively unlimited, starting from a 3 s delay, and timeout limits
            // each connection attempt to 10 s.
            opcoes.reconnectionAttempts = Int.MAX_VALUE
            opcoes.reconnectionDelay = 3000L
            opcoes.timeout = 10000L

            var urlFormatada = urlServidor
            if (!urlFormatada.endsWith("/dispositivos")) {
                urlFormatada += "/dispositivos"
            }

            val novoSocket = IO.socket(urlFormatada, opcoes)

            novoSocket.on(Socket.EVENT_CONNECT) {
                Log.i(TAG, "WebSocket conectado com sucesso. Box Serial: $numeroSerial")
                ouvinte.aoConectar()
            }

            novoSocket.on(Socket.EVENT_DISCONNECT) {
                Log.w(TAG, "WebSocket desconectado.")
                ouvinte.aoDesconectar()
            }

            // Connection errors reach the listener as a disconnect, so aoDesconectar can fire on
            // every failed reconnection attempt.
            novoSocket.on(Socket.EVENT_CONNECT_ERROR) { args ->
                Log.e(TAG, "Erro de conexão WebSocket: ${args.getOrNull(0)}")
                ouvinte.aoDesconectar()
            }
            novoSocket.on("ORDEM_BLOQUEIO") { args ->
                processarMensagemBloqueio(args)
            }
            novoSocket.on("ORDEM_DESBLOQUEIO") {
                Log.i(TAG, "Recebida ordem de liberação e desbloqueio imediato.")
                ouvinte.aoReceberOrdemDesbloqueio()
            }
            novoSocket.on("ORDEM_SESSAO_REVOGADA") {
                ouvinte.aoReceberSessaoRevogada()
            }
            novoSocket.on("ORDEM_ATUALIZACAO") { args ->
                Log.i(TAG, "Recebida ordem de atualização OTA.")
                if (args.isNotEmpty()) {
                    try {
                        // A payload that is neither JSONObject nor String becomes an empty object,
                        // so urlDownloadApk is blank and nothing is signalled; a malformed string
                        // throws and is logged below.
                        val payload = when (val p = args[0]) {
                            is JSONObject -> p
                            is String -> JSONObject(p)
                            else -> JSONObject()
                        }
                        val urlDownloadApk = payload.optString("urlDownloadApk", "")
                        // versaoCodigo falls back to 1 when absent or not numeric.
                        val versaoCodigo = payload.optInt("versaoCodigo", 1)

                        if (urlDownloadApk.isNotBlank()) {
                            ouvinte.aoReceberOrdemAtualizacao(urlDownloadApk, versaoCodigo)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Erro ao processar payload de atualização: ${e.message}")
                    }
                }
            }

            novoSocket.on("ORDEM_INSTALACAO_APP") { args ->
                try {
                    val payload = when (val p = args.firstOrNull()) {
                        is JSONObject -> p
                        is String -> JSONObject(p)
                        else -> JSONObject()
                    }
                    val appId = payload.optString("appId", "")
                    // Only app ids contained in GerenciadorDistribuicaoApps.IDS are forwarded; any
                    // other id is ignored without logging.
                    if (appId in GerenciadorDistribuicaoApps.IDS) {
                        ouvinte.aoReceberOrdemInstalacaoApp(
                            appId,
                            payload.optInt("revisao", 0)
                        )
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Erro no aviso de app: ${e.message}")
                }
            }

            // Handlers are attached before connect so the first connect event and any early orders
            // are caught.
            novoSocket.connect()
            // Stored only after setup succeeds; if IO.socket throws, the previous socket value is
            // left in place.
            socket = novoSocket

        } catch (e: Exception) {
            Log.e(TAG, "Falha ao instanciar socket: ${e.message}")
        }
    }

    private fun processarMensagemBloqueio(args: Array<out Any?>) {
        if (args.isEmpty()) return

        try {
            // Unlike the other handlers, a payload of any other type ends here without calling the
            // listener.
            val payload = when (val p = args[0]) {
                is JSONObject -> p
                is String -> JSONObject(p)
                else -> return
            }

            // Charge fields come from a nested "cobranca" object when present, otherwise from the
            // top level, so {"valor":49.9} and {"cobranca":{"valor":49.9}} both give valor 49.9.
            val cobranca = payload.optJSONObject("cobranca") ?: payload

            // motivo is always read from the top level, even when charge fields are nested.
            val motivo = payload.optString("motivo", "Plano em atraso")
            val qrCodePix = cobranca.optString("qrCodePix", "")
            val copiaEColaPix = cobranca.optString("copiaEColaPix", "")
            val valor = cobranca.optDouble("valor", 0.0)
            val vencimento = cobranca.optString("dataVencimento", "--/--/----")

            val dados = DadosCobrancaBloqueio(
                qrCodePix,
                copiaEColaPix,
                valor,
                vencimento,
                motivo
            )

            ouvinte.aoReceberOrdemBloqueio(dados)

        } catch (e: Exception) {
            Log.e(TAG, "Erro ao deserializar payload de bloqueio: ${e.message}")
        }
    }

    /**
     * Returns false after desconectar, because the socket reference is cleared.
     */
    fun estaConectado(): Boolean = socket?.connected() == true

    fun desconectar() {
        try {
            socket?.disconnect()
            // off removes every handler, so the discarded socket can no longer call the listener;
            // any exception here is swallowed.
            socket?.off()
            socket = null
        } catch (e: Exception) {
        }
    }
}
