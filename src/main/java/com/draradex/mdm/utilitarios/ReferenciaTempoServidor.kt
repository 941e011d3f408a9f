/*
 * Saves the last server time and license expiry in private preferences, together with the
 * elapsed-realtime counter and a boot identifier. Later access checks pass these saved values and
 * the current counter to RelogioLicencaConfiavel. Until registrar runs, the defaults (0, 0, -1 and
 * a null boot) make permiteAcesso return false, and limpar returns the store to that state.
 */
package com.draradex.mdm.utilitarios

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID

object ReferenciaTempoServidor {
    private const val PREFS = "licenca_relogio_confiavel"
    /**
     * Random per process, so without a boot count a process restart changes the identifier and
     * invalidates the saved reference.
     */
    private val processo = UUID.randomUUID().toString()

    // Identifica a inicialização atual do aparelho (contagem de boot ou, na falta dela, o processo)
    private fun inicializacao(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // BOOT_COUNT needs API 24; the -1 default marks a value that could not be read.
            val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
            if (boot >= 0) return "boot:$boot"
        }
        return "processo:$processo"
    }

    fun registrar(context: Context, horario: Long, vencimento: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("horario", horario)
            .putLong("vencimento", vencimento)
            .putLong("contador", SystemClock.elapsedRealtime())
            .putString("boot", inicializacao(context))
            .apply()
    }

    fun permiteAcesso(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return RelogioLicencaConfiavel.permiteAcesso(
            horarioServidor = prefs.getLong("horario", 0L),
            vencimento = prefs.getLong("vencimento", 0L),
            contadorSalvo = prefs.getLong("contador", -1L),
            contadorAtual = SystemClock.elapsedRealtime(),
            mesmaInicializacao = prefs.getString("boot", null) == inicializacao(context)
        )
    }

    fun limpar(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
