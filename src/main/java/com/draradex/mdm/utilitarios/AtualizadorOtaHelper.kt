package com.draradex.mdm.utilitarios

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Orquestra a experiência de atualização OTA automática.
 * Tenta instalação via Root/Shell, depois instalação silenciosa como Device Owner
 * e, por fim, o instalador do sistema como fallback.
 */
object AtualizadorOtaHelper {
    private const val TAG_LOG = "AtualizadorOTA"

    // Flag protegida pelo mutex para evitar disparos simultâneos
    private var estaAtualizando = false

    // Mutex global que protege a flag de atualização em andamento
    private val mutexDownload = kotlinx.coroutines.sync.Mutex()

    /**
     * Fluxo principal OTA Automatizado.
     */
    suspend fun baixarEInstalarAutomatico(
        context: Context,
        urlDownload: String,
        versaoNumero: Int,
    ): Boolean = withContext(Dispatchers.IO) {
        mutexDownload.withLock {
            if (estaAtualizando) {
                Log.w(TAG_LOG, "Processo de atualização já está em andamento. Ignorando chamada concorrente.")
                return@withContext false
            }
            estaAtualizando = true
        }

        var dialogOta: Dialog? = null

        if (context is Activity && !context.isFinishing) {
            withContext(Dispatchers.Main) {
                dialogOta = criarDialogoProgresso(context, versaoNumero)
            }
        }

        try {
            Log.i(TAG_LOG, "🚀 Iniciando fluxo de atualização OTA...")

            // 1. Download silencioso do pacote
            val arquivoBaixado = baixarApk(context, urlDownload) { progresso ->
                atualizarProgresso(dialogOta, progresso)
            }

            if (arquivoBaixado == null || !arquivoBaixado.exists() || arquivoBaixado.length() == 0L) {
                Log.e(TAG_LOG, "❌ Falha ao baixar pacote OTA.")
                withContext(Dispatchers.Main) { mostrarFalhaDownload(dialogOta) }
                mutexDownload.withLock { estaAtualizando = false }
                return@withContext false
            }

            // Torna o pacote legível por todos antes da instalação
            try {
                arquivoBaixado.setReadable(true, false)
            } catch (e: Exception) {}

            // TENTATIVA 1: Instalação silenciosa automática por Root/Shell
            if (tentarInstalacaoShell(arquivoBaixado)) {
                Log.i(TAG_LOG, "✅ [OTA SILENCIOSA] Pacote instalado com sucesso via Shell/Root nativo.")
                withContext(Dispatchers.Main) { mostrarSucessoShell(dialogOta) }
                mutexDownload.withLock { estaAtualizando = false }
                return@withContext true
            }

            // TENTATIVA 2: Instalação silenciosa automática se o app for Device Owner
            if (GerenciadorKioskHelper.ehDeviceOwner(context)) {
                if (instalarSilenciosamente(context, arquivoBaixado)) {
                    Log.i(TAG_LOG, "✅ [OTA SILENCIOSA] Sessão do PackageInstaller comitada como Device Owner.")
                    withContext(Dispatchers.Main) { mostrarSucessoInstalador(dialogOta) }
                    mutexDownload.withLock { estaAtualizando = false }
                    return@withContext true
                }
            }

            // TENTATIVA 3: FALLBACK AUTOMÁTICO -> Dispara o instalador nativo do sistema operacional
            // na tela para o usuário autorizar a instalação.
            Log.i(TAG_LOG, "⚡ Disparando instalador nativo do sistema na tela...")
            
            if (dialogOta != null) {
                withContext(Dispatchers.Main) {
                    mostrarInstaladorNativo(dialogOta)
                }
            }
            // Dispara a intent de instalação padrão, com ou sem diálogo na tela.
            instalarViaIntentPadrao(context, arquivoBaixado)
            mutexDownload.withLock { estaAtualizando = false }
            return@withContext true
        } catch (e: Exception) {
            Log.e(TAG_LOG, "Erro crítico no fluxo OTA: ${e.message}", e)
            withContext(Dispatchers.Main) { mostrarErroOta(dialogOta) }
        }

        mutexDownload.withLock { estaAtualizando = false }
        false
    }
}
