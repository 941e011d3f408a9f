package com.draradex.mdm.rede

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.draradex.mdm.dominio.modelo.SessaoUsuario
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Gerencia a conexão HTTP com a API do MDM para realizar o processo de Login.
 * Roda inteiramente em Coroutines (Thread de IO).
 */
object ClienteHttpAutenticacao {

    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    
    /**
     * Each timeout applies to its own phase, so a single call can run for up to about 30 seconds
     * (10 s each for connect, write and read).
     */
    private val clienteOkHttp = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Tenta autenticar o cliente no servidor remoto.
     * 
     * @param urlBase URL base da API
     * @param usuarioOuCodigo Usuário ou código do cliente
     * @param senha Senha associada à conta (omitida do corpo se vazia)
     * @param numeroSerial Numero serial único do aparelho TV Box
     * @return Result contendo a sessão do usuário se o login for bem sucedido, ou a mensagem de erro
     */
    suspend fun autenticar(
        urlBase: String,
        usuarioOuCodigo: String,
        senha: String?,
        numeroSerial: String
    ): Result<SessaoUsuario> = withContext(Dispatchers.IO) {
        try {
            // Monta o corpo da requisição POST
            val jsonCorpo = JsonObject().apply {
                addProperty("usuarioOuCodigo", usuarioOuCodigo)
                // A blank value, including whitespace only, leaves the "senha" key out of the body
                // entirely instead of sending it empty.
                if (!senha.isNullOrBlank()) {
                    addProperty("senha", senha)
                }
                addProperty("numeroSerialDispositivo", numeroSerial)
            }

            val requestBody = jsonCorpo.toString().toRequestBody(jsonMediaType)

            // The path is appended after a "/", so urlBase is expected to have no trailing slash.
            // A URL that cannot be parsed throws here and ends in the catch below.
            val request = Request.Builder()
                .url("$urlBase/clientes/autenticar")
                .post(requestBody)
                .build()

            // execute() blocks the thread, which is why the function runs on Dispatchers.IO. use
            // closes the response on every exit, including the early returns.
            clienteOkHttp.newCall(request).execute().use { resposta ->
                val corpoString = resposta.body?.string() ?: ""

                // Every non-2xx status, including server errors, reports the same credentials
                // message, and the body read above is not used.
                if (!resposta.isSuccessful) {
                    // Qualquer resposta de erro do servidor é tratada como falha de login
                    return@withContext Result.failure(
                        Exception("Credenciais inválidas ou conta inativa.")
                    )
                }

                // An empty body makes fromJson return null, so the field reads below throw and the
                // call fails through the catch as a connection error.
                val dados = gson.fromJson(corpoString, RespostaAutenticacaoApi::class.java)

                val sessao = SessaoUsuario(
                    clienteId = dados.clienteId,
                    nomeCliente = dados.nomeCliente,
                    planoNome = dados.planoNome,
                    valorMensal = dados.valorMensal,
                    dataVencimento = dados.dataVencimento,
                    statusAssinatura = dados.statusLicenca,
                    pixQrCode = dados.pixQrCode,
                    pixCopiaECola = dados.pixCopiaECola,
                    tokenAutenticacao = dados.tokenAutenticacao,
                    horarioServidorMs = dados.horarioServidorMs,
                    vencimentoLicencaMs = dados.vencimentoLicencaMs
                )
                
                return@withContext Result.success(sessao)
            }

        } catch (e: Exception) {
            return@withContext Result.failure(
                Exception("Falha na conexão com o servidor: ${e.localizedMessage}")
            )
        }
    }
}
