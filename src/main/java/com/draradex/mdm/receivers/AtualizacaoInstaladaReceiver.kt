/*
 * Handles two kinds of installation broadcasts. For the custom install-result action, it opens the
 * system confirmation screen when user action is pending and otherwise only logs the outcome. On a
 * package-replaced broadcast, it reapplies kiosk settings, starts the monitoring foreground
 * service, and then reopens LauncherActivity, in that order.
 */
package com.draradex.mdm.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Parcelable
import android.util.Log
import com.draradex.mdm.servicos.MonitoramentoForegroundService
import com.draradex.mdm.ui.LauncherActivity
import com.draradex.mdm.utilitarios.GerenciadorKioskHelper

/**
 * Receptor responsável por interceptar as notificações da PackageInstaller API
 * e capturar os eventos de instalação e atualização.
 */
class AtualizacaoInstaladaReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "AtualizacaoReceiver"
        /**
         * Only intents carrying exactly this action reach the install-result branch.
         */
        const val ACAO_RESULTADO_INSTALACAO = "com.draradex.mdm.ACAO_RESULTADO_INSTALACAO"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val acao = intent.action
        Log.i(TAG, "Receiver de Atualização acionado com ação: $acao")

        if (acao == ACAO_RESULTADO_INSTALACAO) {
            // Captura as chaves padrão retornadas pela PackageInstaller API
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            val mensagem = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

            when (status) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    Log.w(TAG, "⚠️ Ação de confirmação de instalação necessária.")
                    // API 33 added the typed getParcelableExtra overload; older versions use the
                    // deprecated untyped call, and the safe cast yields null for a non-Intent
                    // value.
                    val confirmIntent: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? Intent
                    }

                    if (confirmIntent != null) {
                        // A receiver context is not an Activity, so starting an activity from it
                        // needs NEW_TASK.
                        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(confirmIntent)
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    Log.i(TAG, "✅ [OTA SUCESSO] Pacote instalado silenciosamente com sucesso!")
                }
                else -> {
                    Log.e(TAG, "❌ [OTA ERRO] Falha na instalação silenciosa: $mensagem (Status: $status)")
                }
            }
        } else if (acao == Intent.ACTION_MY_PACKAGE_REPLACED || acao == Intent.ACTION_PACKAGE_REPLACED) {
            // Detectado o término da substituição do app pelo novo pacote (OTA finalizado!)
            Log.i(TAG, "🚀 [OTA FINALIZADA] App atualizado com sucesso! Reiniciando serviços e Home...")

            // Kiosk restrictions are reapplied before the service and the home screen start.
            GerenciadorKioskHelper.blindarDedicatedDevice(context)

            // Inicia o serviço foreground de monitoramento
            val intentService = Intent(context, MonitoramentoForegroundService::class.java)
            // From Android 8.0 on, a service started from the background must use
            // startForegroundService and then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentService)
            } else {
                context.startService(intentService)
            }

            // Reabre a Home
            val intentLauncher = Intent(context, LauncherActivity::class.java)
            // CLEAR_TOP removes activities above an existing LauncherActivity so that it returns
            // to the top.
            intentLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intentLauncher)
        }
    }
}
