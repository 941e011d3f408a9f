/*
 * Talks to the server's managed-apps endpoints with a per-device bearer token kept in its own
 * private SharedPreferences file. provisionar posts the hardware serial and stores the returned
 * token. consultar and informarResultado read that token, provision first when it is missing, and
 * send it as a Bearer header. All three calls run on Dispatchers.IO and turn network, HTTP or
 * parsing failures into null or false instead of throwing.
 */
package com.draradex.mdm.rede

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.draradex.mdm.utilitarios.ConfiguracaoServidorHelper
import com.draradex.mdm.utilitarios.IdentificadorHardwareHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente HTTP para o endpoint de aplicativos gerenciados.
 *
 *  - usa uma credencial própria (`tokenDispositivo`) guardada em SharedPreferences próprias;
 *  - falhas de rede ou de resposta devolvem `null` (consultar) ou `false`
 *    (provisionar, informarResultado) em vez de lançar exceção.
 */
object ClienteAplicativosGerenciados {

    /**
     * The token's preferences file; all reads, writes and the removal after a 401 go through this
     * name, so changing it drops any stored token.
     */
    private const val PREFS = "apps_gerenciados_credencial"
    private const val CHAVE_TOKEN = "token_dispositivo"

    private val gson = Gson()
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * One shared client for every request: 15 s to connect, 25 s to read each response.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Returns null when no device has been provisioned yet or the token was removed after a 401.
     */
    fun obterToken(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CHAVE_TOKEN, null)

    /** Registra o dispositivo e armazena o token. Devolve true se obteve/renovou a credencial. */
    suspend fun provisionar(context: Context): Boolean = withContext(Dispatchers.IO) {
        val serial = IdentificadorHardwareHelper.obterNumeroSerial(context)
        // Trailing slashes are trimmed so joined paths never get a double slash, e.g. "host/api//"
        // becomes "host/api" before "/auth/dispositivo/provisionar" is added.
        val urlBase = ConfiguracaoServidorHelper.obterUrlServidor(context).trimEnd('/')
        val corpo = gson.toJson(mapOf("numeroSerial" to serial))

        try {
            val req = Request.Builder()
                .url("$urlBase/auth/dispositivo/provisionar")
                .post(corpo.toRequestBody(json))
                .build()

            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                // A missing body passes null to Gson, which yields a null dto, and the next line
                // returns false.
                val dto = gson.fromJson(resp.body?.string(), JsonObject::class.java)
                val token = dto?.get("tokenDispositivo")?.asString ?: return@withContext false
                // apply() writes in the background, but the in-memory preferences update at once,
                // so an obterToken call right after this sees the new token.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(CHAVE_TOKEN, token).apply()
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /** Consulta a configuração. Provisiona automaticamente se ainda não houver token. */
    suspend fun consultar(context: Context): List<ConfiguracaoAppGerenciado>? =
        withContext(Dispatchers.IO) {
            // Provisions at most once here; if that fails or yields a blank token, the method
            // returns null without calling the endpoint.
            var token = obterToken(context)
            if (token.isNullOrBlank()) {
                val ok = provisionar(context)
                if (ok) token = obterToken(context)
            }
            if (token.isNullOrBlank()) return@withContext null

            val urlBase = ConfiguracaoServidorHelper.obterUrlServidor(context).trimEnd('/')
            try {
                val req = Request.Builder()
                    .url("$urlBase/aplicativos-gerenciados/equipamento")
                    .header("Authorization", "Bearer $token")
                    .build()
                http.newCall(req).execute().use { resp ->
                    when {
                        // After a 401 the old token is deleted before reprovisioning, so a failed
                        // provisionar leaves no stale token behind. Only one retry is made: a
                        // second 401 or any other error on req2 gives null.
                        resp.code == 401 -> {
                            // Token vencido/revogado: reprovisiona UMA vez e tenta de novo.
                            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit().remove(CHAVE_TOKEN).apply()
                            if (!provisionar(context)) return@withContext null
                            val novo = obterToken(context)
                            if (novo.isNullOrBlank()) return@withContext null
                            val req2 = Request.Builder()
                                .url("$urlBase/aplicativos-gerenciados/equipamento")
                                .header("Authorization", "Bearer $novo")
                                .build()
                            http.newCall(req2).execute().use { r2 ->
                                if (!r2.isSuccessful) return@use null
                                val tipo = object : TypeToken<List<ConfiguracaoAppGerenciado>>() {}.type
                                gson.fromJson<List<ConfiguracaoAppGerenciado>>(r2.body?.string(), tipo)
                            }
                        }
                        // Any other non-2xx status, such as 403 or 500, gives null without
                        // touching the stored token.
                        !resp.isSuccessful -> null
                        else -> {
                            val tipo = object : TypeToken<List<ConfiguracaoAppGerenciado>>() {}.type
                            gson.fromJson<List<ConfiguracaoAppGerenciado>>(resp.body?.string(), tipo)
                        }
                    }
                }
            } catch (_: Exception) {
                null
            }
        }

    suspend fun informarResultado(
        context: Context,
        appId: String,
        revisao: Int,
        status: String,
        packageNameAtivo: String? = null,
        packageNameAnterior: String? = null,
        limpezaPendente: Boolean = false,
        erro: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // Unlike consultar, a 401 here is not retried: the call simply returns false and the
        // stored token stays in place.
        var token = obterToken(context)
        if (token.isNullOrBlank()) {
            if (provisionar(context)) token = obterToken(context)
        }
        if (token.isNullOrBlank()) return@withContext false

        val urlBase = ConfiguracaoServidorHelper.obterUrlServidor(context).trimEnd('/')
        val corpo = gson.toJson(mapOf(
            "revisao" to revisao,
            "status" to status,
            "packageNameAtivo" to packageNameAtivo,
            "packageNameAnterior" to packageNameAnterior,
            "limpezaPendente" to limpezaPendente,
            "erro" to erro
        ))
        try {
            val req = Request.Builder()
                .url("$urlBase/aplicativos-gerenciados/equipamento/$appId/resultado")
                .header("Authorization", "Bearer $token")
                .post(corpo.toRequestBody(json))
                .build()
            // Only the HTTP status counts as the result; the response body is never read.
            http.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }
}
