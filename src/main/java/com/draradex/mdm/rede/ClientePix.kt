/*
 * Fetches PIX charge data from the server for this device. Each of the three public suspend
 * functions moves to the IO dispatcher and calls requisitar. That helper adds the device token,
 * runs OkHttp's asynchronous call inside a cancellable coroutine, and returns the response body or
 * throws an IOException carrying a readable message. The caller then parses the body with the
 * shared Gson instance. All requests go through one OkHttpClient that allows each whole call 30
 * seconds.
 */
package com.draradex.mdm.rede

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.draradex.mdm.utilitarios.ConfiguracaoServidorHelper
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

// Cliente da cobrança PIX autenticado com o token MDM do dispositivo, nas
// rotas `/dispositivos/pix` do servidor.
object ClientePix {
    private val gson = Gson()
    private val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()

    // Cancela a chamada quando a coroutine é cancelada (não fica pendurada até
    // o callTimeout de 30s).
    private suspend fun requisitar(context: Context, caminho: String, criar: Boolean = false): String {
        // Without a stored token, no request is sent and the caller gets the provisioning message
        // instead.
        val token = ClienteAplicativosGerenciados.obterToken(context)
            ?: throw IOException("Equipamento não provisionado. Sincronize com o servidor.")
        // A configured base ending in a slash still produces exactly one slash before
        // "dispositivos".
        val base = ConfiguracaoServidorHelper.obterUrlServidor(context).trimEnd('/')
        val builder = Request.Builder()
            .url("$base/dispositivos/pix$caminho")
            .header("Authorization", "Bearer $token")
        // Only a charge creation sends a POST with an empty JSON object; otherwise the builder
        // keeps its default GET.
        if (criar) builder.post("{}".toRequestBody("application/json".toMediaType()))
        val call = http.newCall(builder.build())
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The isActive check stops a cancelled coroutine from being resumed a second
                    // time.
                    if (cont.isActive) cont.resumeWithException(IOException("Não foi possível consultar o PIX. Tente novamente."))
                }
                override fun onResponse(call: Call, response: Response) = response.use {
                    // The body is read before the isActive check, so the response is consumed and
                    // closed by use even when nobody is waiting for it.
                    val body = it.body?.string().orEmpty()
                    if (!cont.isActive) return@use
                    if (!it.isSuccessful) {
                        // Lê a mensagem do servidor (campo `message` ou `mensagem`,
                        // dentro de `dados` ou na raiz); sem ela, usa o aviso genérico.
                        val motivo = try {
                            val raiz = gson.fromJson(body, JsonObject::class.java)
                            val d = if (raiz.has("dados") && raiz.get("dados").isJsonObject) raiz.get("dados").asJsonObject else raiz
                            val msg = d.get("message") ?: d.get("mensagem")
                            when {
                                // For example, {"dados":{"message":["a","b"]}} becomes "a; b".
                                msg != null && msg.isJsonArray -> msg.asJsonArray.joinToString("; ") { e -> e.asString }
                                msg != null -> msg.asString
                                else -> "PIX indisponível. Procure o atendimento."
                            }
                        } catch (e: Exception) {
                            "PIX indisponível. Procure o atendimento."
                        }
                        cont.resumeWithException(IOException(motivo))
                    } else {
                        cont.resume(body)
                    }
                }
            })
        }
    }

    suspend fun automatico(context: Context): Boolean = withContext(Dispatchers.IO) {
        // If the body has no "automatico" field, get returns null and this line throws.
        gson.fromJson(requisitar(context, "/modo"), JsonObject::class.java).get("automatico").asBoolean
    }

    suspend fun gerar(context: Context): CobrancaPix = withContext(Dispatchers.IO) {
        // The empty path targets the collection root, where the POST creates a new charge.
        gson.fromJson(requisitar(context, "", criar = true), CobrancaPix::class.java)
    }

    suspend fun consultar(context: Context, txid: String): CobrancaPix = withContext(Dispatchers.IO) {
        // The txid is appended to the path exactly as given.
        gson.fromJson(requisitar(context, "/$txid"), CobrancaPix::class.java)
    }
}
