/*
 * Persists the user session as one Gson JSON string in private SharedPreferences and reads it
 * back, turning an active or expiring subscription into a blocked one whenever
 * ReferenciaTempoServidor.permiteAcesso refuses access. Login checks and billing updates both read
 * through obterSessao, so they see that blocked view, and a billing update saves it back with
 * diasRestantes still 0. Logout clears the server time reference, the session key and a device
 * token held in a separate preferences file.
 */
package com.draradex.mdm.utilitarios

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.draradex.mdm.dominio.modelo.SessaoUsuario

object GerenciadorSessaoHelper {
    private const val PREFS_NAME = "tvbox_mdm_sessao"
    private const val CHAVE_SESSAO_JSON = "sessao_usuario_json"
    private val gson = Gson()

    private fun obterPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun estaLogado(context: Context): Boolean {
        val sessao = obterSessao(context)
        // A downgraded session still counts as logged in; only a missing, unreadable or
        // blank-clienteId session does not.
        return sessao != null && sessao.clienteId.isNotBlank()
    }

    fun obterSessao(context: Context): SessaoUsuario? {
        val jsonString = obterPrefs(context).getString(CHAVE_SESSAO_JSON, null) ?: return null
        return try {
            val sessao = gson.fromJson(jsonString, SessaoUsuario::class.java) ?: return null
            // Only these two statuses are checked against the time reference; any other status is
            // returned exactly as stored.
            if (setOf("ATIVA", "AVISO_EXPIRACAO").contains(sessao.statusAssinatura) &&
                !ReferenciaTempoServidor.permiteAcesso(context)
            ) {
                // The downgrade lives only in the returned copy; the stored JSON keeps the old
                // status until something saves a session.
                sessao.copy(statusAssinatura = "EXPIRADA_BLOQUEADA", diasRestantes = 0)
            } else {
                sessao
            }
        } catch (e: Exception) {
            // Malformed JSON or an exception from the time check both yield null, which makes
            // estaLogado false.
            null
        }
    }

    fun salvarSessao(context: Context, sessao: SessaoUsuario) {
        val jsonString = gson.toJson(sessao)
        obterPrefs(context).edit()
            .putString(CHAVE_SESSAO_JSON, jsonString)
            .apply()
    }

    fun encerrarSessao(context: Context) {
        ReferenciaTempoServidor.limpar(context)
        obterPrefs(context).edit()
            .remove(CHAVE_SESSAO_JSON)
            .apply()
        context.getSharedPreferences("apps_gerenciados_credencial", Context.MODE_PRIVATE)
            .edit().remove("token_dispositivo").apply()
    }

    fun atualizarDadosCobranca(
        context: Context, 
        status: String, 
        vencimento: String, 
        valor: Double, 
        pixQr: String, 
        copiaCola: String
    ) {
        // With no readable session the billing data is dropped silently.
        val sessaoAtual = obterSessao(context) ?: return
        val novaSessao = sessaoAtual.copy(
            statusAssinatura = status,
            dataVencimento = vencimento,
            valorMensal = valor,
            pixQrCode = pixQr,
            pixCopiaECola = copiaCola
        )
        salvarSessao(context, novaSessao)
    }
}
