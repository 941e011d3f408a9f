/*
 * Decides offline whether a saved server reading still allows access, using only the monotonic
 * time elapsed since that reading.
 */
package com.draradex.mdm.utilitarios

object RelogioLicencaConfiavel {
    /**
     * 24 hours, which is 86,400,000 ms.
     */
    const val LIMITE_OFFLINE_MS = 24L * 60L * 60L * 1000L

    fun permiteAcesso(
        horarioServidor: Long,
        vencimento: Long,
        contadorSalvo: Long,
        contadorAtual: Long,
        mesmaInicializacao: Boolean
    ): Boolean {
        if (!mesmaInicializacao || horarioServidor <= 0L || vencimento <= 0L) return false
        // A counter lower than the saved one means it restarted.
        if (contadorSalvo < 0L || contadorAtual < contadorSalvo) return false

        val msDesdeConsulta = contadorAtual - contadorSalvo
        // Example: server 1,000 and expiry 11,000 with 4,000 ms elapsed is allowed, while 10,000
        // ms elapsed is denied.
        return msDesdeConsulta < LIMITE_OFFLINE_MS &&
            horarioServidor < vencimento &&
            msDesdeConsulta < vencimento - horarioServidor
    }
}
