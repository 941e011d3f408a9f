package com.draradex.mdm.utilitarios

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import com.draradex.mdm.receivers.AtualizacaoInstaladaReceiver
import com.draradex.mdm.ui.DialogAtualizacaoOta
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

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
    private val mutexDownload = Mutex()

    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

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

        var dialogOta: DialogAtualizacaoOta? = null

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
            // Sob NonCancellable, para que uma corrotina cancelada (CancellationException) ainda feche o
            // diálogo e libere a flag; fora dele, a troca de contexto lançaria de novo e a flag ficaria presa.
            withContext(NonCancellable) {
                withContext(Dispatchers.Main) { mostrarErroOta(dialogOta) }
                mutexDownload.withLock { estaAtualizando = false }
            }
        }

        false
    }

    // O pacote OTA fica no cache, que o FileProvider do manifesto expõe ao instalador do sistema.
    private fun arquivoOta(context: Context) = File(context.cacheDir, "atualizacao_ota.apk")

    private fun criarDialogoProgresso(activity: Activity, versao: Int): DialogAtualizacaoOta =
        DialogAtualizacaoOta(activity, versao) { dialog ->
            // "Instalar agora": reabre o instalador do sistema com o pacote já baixado.
            instalarViaIntentPadrao(activity, arquivoOta(activity))
            dialog.dismiss()
        }.apply { show() }

    /** Baixa o APK para o cache informando o progresso (0 a 100); devolve null em qualquer falha. */
    private fun baixarApk(context: Context, url: String, aoProgresso: (Int) -> Unit): File? {
        val destino = arquivoOta(context)
        return try {
            http.newCall(Request.Builder().url(url).build()).execute().use { resposta ->
                val corpo = resposta.body
                if (!resposta.isSuccessful || corpo == null) return null
                val tamanho = corpo.contentLength()
                var total = 0L
                corpo.byteStream().use { entrada ->
                    destino.outputStream().use { saida ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            val lidos = entrada.read(buffer)
                            if (lidos < 0) break
                            saida.write(buffer, 0, lidos)
                            total += lidos
                            if (tamanho > 0) aoProgresso((total * 100 / tamanho).toInt())
                        }
                    }
                }
                destino
            }
        } catch (e: Exception) {
            Log.e(TAG_LOG, "Erro ao baixar o pacote OTA: ${e.message}")
            destino.delete()
            null
        }
    }

    // Repassa o progresso ao diálogo na thread principal
    private fun atualizarProgresso(dialog: DialogAtualizacaoOta?, porcentagem: Int) {
        if (dialog != null) {
            // Update runs later on the main thread, not before returning.
            Handler(Looper.getMainLooper()).post {
                dialog.atualizarProgresso(porcentagem)
            }
        }
    }

    /** Fecha o diálogo de progresso. */
    private fun mostrarFalhaDownload(dialog: DialogAtualizacaoOta?) {
        // A null dialog is skipped, so callers need no check.
        dialog?.dismiss()
    }

    /** `pm install -r` através do su; só funciona em aparelhos com root. */
    private fun tentarInstalacaoShell(arquivo: File): Boolean = try {
        val processo = Runtime.getRuntime().exec(arrayOf("su", "-c", "pm install -r \"${arquivo.absolutePath}\""))
        processo.waitFor() == 0
    } catch (e: Exception) {
        false
    }

    /** Sessão do PackageInstaller; o resultado chega ao AtualizacaoInstaladaReceiver. */
    private fun instalarSilenciosamente(context: Context, arquivo: File): Boolean = try {
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        installer.openSession(sessionId).use { sessao ->
            try {
                sessao.openWrite("atualizacao.apk", 0, arquivo.length()).use { saida ->
                    arquivo.inputStream().use { entrada -> entrada.copyTo(saida) }
                    sessao.fsync(saida)
                }
            } catch (e: Exception) {
                // Sem abandonar, a sessão e o que já foi gravado nela ficam retidos a cada falha
                sessao.abandon()
                throw e
            }
            val intent = Intent(context, AtualizacaoInstaladaReceiver::class.java)
                .setAction(AtualizacaoInstaladaReceiver.ACAO_RESULTADO_INSTALACAO)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            sessao.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender)
        }
        true
    } catch (e: Exception) {
        Log.w(TAG_LOG, "PackageInstaller indisponível: ${e.message}")
        false
    }

    /** Fecha o diálogo de progresso. */
    private fun mostrarSucessoShell(dialog: DialogAtualizacaoOta?) {
        // Null dialogs are ignored; dismissing happens only when one exists.
        dialog?.dismiss()
    }

    /** Fecha o diálogo de progresso. */
    private fun mostrarSucessoInstalador(dialog: DialogAtualizacaoOta?) {
        // Safe-call means a null dialog leaves nothing to dismiss.
        dialog?.dismiss()
    }

    private fun mostrarInstaladorNativo(dialog: DialogAtualizacaoOta?) {
        // Sets progress to 100 percent directly; null dialogs are skipped.
        dialog?.atualizarProgresso(100)
    }

    private fun instalarViaIntentPadrao(context: Context, arquivo: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", arquivo)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    private fun mostrarErroOta(dialog: DialogAtualizacaoOta?) = dialog?.dismiss()
}
