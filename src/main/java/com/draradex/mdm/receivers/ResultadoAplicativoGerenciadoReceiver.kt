/*
 * Receives the outcome broadcasts of package installs and removals, plus the system package added,
 * removed and replaced broadcasts, and passes them to GerenciadorDistribuicaoApps and
 * ClienteAplicativosGerenciados. onReceive keeps the broadcast alive with goAsync and does all
 * work on an IO coroutine. When the installer asks for user action, abrirConfirmacao starts the
 * supplied confirmation intent, but only if it resolves to a system app. Any other action matches
 * no branch and does nothing.
 */
package com.draradex.mdm.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Parcelable
import android.util.Log
import com.draradex.mdm.rede.ClienteAplicativosGerenciados
import com.draradex.mdm.utilitarios.GerenciadorDistribuicaoApps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResultadoAplicativoGerenciadoReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The pending result must be finished once; the finally block does this even when a
        // handler throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val appId = intent.getStringExtra("appId")
                // Defaulting to STATUS_FAILURE means a result with no status counts as a failed
                // install, or as a finished removal.
                val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE
                )
                when (intent.action) {
                    ACAO_INSTALACAO -> when {
                        // Results without an appId are dropped, since every handler needs it.
                        appId == null -> Unit
                        status == PackageInstaller.STATUS_SUCCESS -> GerenciadorDistribuicaoApps.concluirInstalacao(context, appId)
                        status == PackageInstaller.STATUS_PENDING_USER_ACTION -> abrirConfirmacao(context, intent)
                        else -> {
                            // Only the first component of falharInstalacao's result is used, as
                            // the version code sent with the FALHA report.
                            val (versionCode) =
                                GerenciadorDistribuicaoApps.falharInstalacao(context, appId)
                            // The installer message is cut to 500 characters; if it is absent, a
                            // fixed text is sent instead.
                            ClienteAplicativosGerenciados.informarResultado(
                                context,
                                appId,
                                versionCode,
                                "FALHA",
                                erro = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.take(500)
                                    ?: "Instalação não concluída"
                            )
                        }
                    }
                    ACAO_REMOCAO -> when {
                        appId == null -> Unit
                        // Every removal status except pending user action, failure included, goes
                        // to concluirRemocao.
                        status == PackageInstaller.STATUS_PENDING_USER_ACTION -> abrirConfirmacao(context, intent)
                        else -> GerenciadorDistribuicaoApps.concluirRemocao(context, appId)
                    }
                    Intent.ACTION_PACKAGE_ADDED,
                    Intent.ACTION_PACKAGE_REMOVED,
                    Intent.ACTION_PACKAGE_REPLACED -> {
                        // Any package change triggers reconciliation, then concluirRemocao for
                        // four fixed ids.
                        GerenciadorDistribuicaoApps.reconciliarPendencias(context)
                        GerenciadorDistribuicaoApps.concluirRemocao(context, "unitv")
                        GerenciadorDistribuicaoApps.concluirRemocao(context, "slim")
                        GerenciadorDistribuicaoApps.concluirRemocao(context, "apk1")
                        GerenciadorDistribuicaoApps.concluirRemocao(context, "apk2")
                    }
                }
            } catch (error: Exception) {
                // Errors are only logged, so the broadcast still finishes normally.
                Log.e("AppsGerenciados", "Falha no callback: ${error.message}", error)
            } finally {
                pending.finish()
            }
        }
    }
    private fun abrirConfirmacao(context: Context, resultado: Intent) {
        // On API 33 and up the typed lookup is used; older releases use the deprecated call with a
        // safe cast.
        val confirmacao = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resultado.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            resultado.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? Intent
        }
        if (confirmacao == null) return
        // If no activity can handle the intent, nothing is started.
        val destino = confirmacao.resolveActivity(context.packageManager) ?: return
        val aplicativoDestino = try {
            context.packageManager.getApplicationInfo(destino.packageName, 0)
        } catch (error: PackageManager.NameNotFoundException) {
            return
        }
        // Non-system targets are refused.
        if (aplicativoDestino.flags and ApplicationInfo.FLAG_SYSTEM == 0) return
        // Pinning the component keeps the launch on the app that passed the check.
        confirmacao.component = destino
        // Clearing the URI grant flags stops the launch from handing on URI permissions.
        confirmacao.removeFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        // A receiver context is not an Activity, so starting an activity from it needs NEW_TASK.
        confirmacao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(confirmacao)
    }
    companion object {
        const val ACAO_INSTALACAO = "com.draradex.mdm.APP_INSTALACAO_RESULTADO"
        const val ACAO_REMOCAO = "com.draradex.mdm.APP_REMOCAO_RESULTADO"
    }
}
