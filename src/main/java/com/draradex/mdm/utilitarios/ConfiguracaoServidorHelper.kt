/*
 * Keeps the backend server URL in private shared preferences, trimmed and without a trailing
 * slash; reading falls back to a default and replaces blank or retired stored values with it.
 */
package com.draradex.mdm.utilitarios

import android.content.Context
import android.content.SharedPreferences

object ConfiguracaoServidorHelper {
    private const val PREFS_NAME = "tvbox_mdm_config"
    private const val CHAVE_URL_BACKEND = "url_backend_servidor"
    private const val URL_PADRAO = "https://servidor-mdm.example"
    private val URLS_ANTIGAS = setOf(
        "http://203.0.113.10:6078",
        "https://tunel-antigo.example"
    )

    private fun obterPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun obterUrlServidor(context: Context): String {
        val prefs = obterPrefs(context)
        val atual = prefs.getString(CHAVE_URL_BACKEND, URL_PADRAO)?.trim()?.removeSuffix("/")

        if (atual.isNullOrBlank() || atual in URLS_ANTIGAS) {
            prefs.edit().putString(CHAVE_URL_BACKEND, URL_PADRAO).commit()
            return URL_PADRAO
        }

        return atual
    }

    fun salvarUrlServidor(context: Context, novaUrl: String) {
        val urlLimpa = novaUrl.trim().removeSuffix("/")
        obterPrefs(context).edit().putString(CHAVE_URL_BACKEND, urlLimpa).apply()
    }
}
