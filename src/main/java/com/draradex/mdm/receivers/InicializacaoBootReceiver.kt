package com.draradex.mdm.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.draradex.mdm.servicos.MonitoramentoForegroundService
import com.draradex.mdm.ui.LauncherActivity

/**
 * Receptor acionado no boot físico completo, ou no quickboot da TV Box.
 * Inicia o serviço de monitoramento e a LauncherActivity.
 */
class InicializacaoBootReceiver : BroadcastReceiver() {

    private val TAG = "BootReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        val acao = intent.action ?: return

        // QUICKBOOT_POWERON is matched as a raw string because Intent has no constant for it.
        if (acao == Intent.ACTION_BOOT_COMPLETED || acao == "android.intent.action.QUICKBOOT_POWERON") {
            Log.i(TAG, "Boot da TV Box detectado. Inicializando serviços de MDM e Launcher...")

            // 1. Inicia o serviço em Foreground (Obrigatório no Android 8.0+)
            val serviceIntent = Intent(context, MonitoramentoForegroundService::class.java)
            // On API 26+ the service must call startForeground soon after this start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }

            // 2. Inicia a tela de base launcher diretamente
            val launcherIntent = Intent(context, LauncherActivity::class.java).apply {
                // NEW_TASK is mandatory when starting an activity from a receiver context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(launcherIntent)
        }
    }
}
