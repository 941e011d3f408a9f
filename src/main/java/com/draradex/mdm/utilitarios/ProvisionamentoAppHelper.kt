/*
 * Shows a toast, then on a background coroutine registers the device with the server and, only if
 * that succeeds, syncs the managed app list. The outcome goes back to the main thread, where it
 * shows a result toast and, on success, broadcasts the app reconnect action and runs the callback.
 * solicitarCodigo simply forwards to sincronizar with the same arguments.
 */
package com.draradex.mdm.utilitarios

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.draradex.mdm.rede.ClienteAplicativosGerenciados
import com.draradex.mdm.servicos.MonitoramentoForegroundService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ProvisionamentoAppHelper {

    /**
     * Provisiona o dispositivo e sincroniza os apps gerenciados
     */
    fun sincronizar(activity: Activity, aoConcluir: () -> Unit = {}) {
        Toast.makeText(activity, "Sincronizando aplicativos gerenciados...", Toast.LENGTH_SHORT).show()

        // Network calls run on the IO dispatcher so the main thread is not blocked; a new scope is
        // created on each call.
        CoroutineScope(Dispatchers.IO).launch {
            // 1. Provisiona o aparelho no servidor
            val sucessoProvisionamento = ClienteAplicativosGerenciados.provisionar(activity)

            // 2. Sincroniza a lista de apps com o servidor
            if (sucessoProvisionamento) {
                // The app sync runs only after provisioning reports success.
                GerenciadorDistribuicaoApps.sincronizar(activity)
            }

            // Toasts, the broadcast and the callback must run on the main thread. On failure
            // aoConcluir is never called, so callers only hear back after a full success.
            withContext(Dispatchers.Main) {
                if (sucessoProvisionamento) {
                    Toast.makeText(activity, "Aparelho provisionado e sincronizado!", Toast.LENGTH_LONG).show()
                    
                    activity.sendBroadcast(Intent(MonitoramentoForegroundService.ACAO_RECONEXAO_APPS))
                    
                    aoConcluir()
                } else {
                    Toast.makeText(activity, "Servidor indisponível no momento.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Chama a sincronização
     */
    fun solicitarCodigo(activity: Activity, aoConcluir: () -> Unit = {}) {
        sincronizar(activity, aoConcluir)
    }
}
