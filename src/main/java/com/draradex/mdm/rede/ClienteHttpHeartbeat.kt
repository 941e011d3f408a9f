package com.draradex.mdm.rede

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.draradex.mdm.dominio.modelo.InformacoesHardware
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente HTTP dedicado a comunicação periódica de Telemetria (Pings)
 * e consulta da versão remota do aplicativo no servidor MDM.
 */
object ClienteHttpHeartbeat {

    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    
    /**
     * This client is separate from the one in the login client, so the two share no connection
     * pool.
     */
    private val clienteOkHttp = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Realiza o envio do Ping (Heartbeat) informando o status atual do hardware.
     */
    suspend fun enviarPing(
        urlBase: String,
        info: InformacoesHardware
    ): RespostaHeartbeat? = withContext(Dispatchers.IO) {
        // Every failure, whether network, a non-2xx status, an empty body or bad JSON, returns
        // null, so callers cannot tell these cases apart.
        try {
            val jsonCorpo = JsonObject().apply {
                addProperty("numeroSerial", info.numeroSerial)
                addProperty("enderecoMac", info.enderecoMac)
                addProperty("modelo", info.modelo)
                addProperty("versaoAplicativo", info.versaoApp)
            }

            val requestBody = jsonCorpo.toString().toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("$urlBase/dispositivos/heartbeat")
                .post(requestBody)
                .addHeader("x-device-serial", info.numeroSerial)
                .build()

            clienteOkHttp.newCall(request).execute().use { resposta ->
                if (!resposta.isSuccessful) return@withContext null
                // An empty string body also makes fromJson return null, so it yields the same null
                // result as a missing body.
                val stringResposta = resposta.body?.string() ?: return@withContext null
                return@withContext gson.fromJson(stringResposta, RespostaHeartbeat::class.java)
            }
        } catch (e: Exception) {
            // Falhas de Ping são tratadas de maneira silenciosa para não incomodar o usuário
            return@withContext null
        }
    }

    /**
     * Consulta o endpoint de configurações que informa a versão mais recente
     * do aplicativo disponível no servidor.
     */
    suspend fun consultarVersaoMaisRecente(
        urlBase: String
    ): RespostaVersaoServidor? = withContext(Dispatchers.IO) {
        // The failure handling matches enviarPing: any error yields null and nothing is logged.
        try {
            val request = Request.Builder()
                .url("$urlBase/configuracoes/versao")
                .get()
                .build()

            clienteOkHttp.newCall(request).execute().use { resposta ->
                if (!resposta.isSuccessful) return@withContext null
                val stringResposta = resposta.body?.string() ?: return@withContext null
                return@withContext gson.fromJson(stringResposta, RespostaVersaoServidor::class.java)
            }
        } catch (e: Exception) {
            return@withContext null
        }
    }
}
