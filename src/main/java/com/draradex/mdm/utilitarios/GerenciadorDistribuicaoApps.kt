/*
 * Keeps the apps whose ids are in IDS downloaded, installed and reported against the configuration
 * the server returns, and acts only while the session's subscription allows it. sincronizar
 * fetches the list and runs processar for each app, then reconciliarPendencias. processar
 * downloads with baixar, checks the archive's package name, records the pending install in
 * SharedPreferences and hands the APK to instalar. Completion arrives through concluirInstalacao
 * and falharInstalacao, which reconciliarPendencias also calls after polling the installed
 * version. Shared state lives in one preferences file, with keys suffixed by the app id, and a
 * Mutex serialises downloads.
 */
package com.draradex.mdm.utilitarios

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import com.draradex.mdm.receivers.ResultadoAplicativoGerenciadoReceiver
import com.draradex.mdm.rede.ClienteAplicativosGerenciados
import com.draradex.mdm.rede.ConfiguracaoAppGerenciado
import com.draradex.mdm.servicos.MonitoramentoForegroundService

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A singleton, so the mutex, the HTTP client and the preferences keys are shared by every caller
 * in the process.
 */
object GerenciadorDistribuicaoApps {

    private const val PREFS = "apps_gerenciados_estado"
    private const val TAG = "AppsGerenciados"
    /**
     * Five minutes (300,000 ms). It is the cooldown between attempts, the age after which a stuck
     * "instalando" flag is cleared, and, doubled to ten minutes, the point at which an unconfirmed
     * install is declared failed.
     */
    private const val RETRY_MS = 5 * 60_000L
    /**
     * Only these ids are processed. Any other id in the server response is filtered out, and
     * reconciliarPendencias walks only these.
     */
    val IDS = setOf("unitv", "slim", "apk1", "apk2")
    /**
     * Guards the download-and-install section so two concurrent sincronizar runs cannot download
     * or install at once.
     */
    private val mutex = Mutex()
    /**
     * 300 MiB, i.e. 314,572,800 bytes. baixar checks it against both the declared Content-Length
     * and the running byte count.
     */
    private const val MAX_APK_BYTES = 300L * 1024L * 1024L
    /**
     * The long read timeout suits large APK bodies. OkHttp applies it to each socket read, not to
     * the whole download.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Runs on the IO dispatcher. If consultar returns null, no app is processed, but pending
     * installs and removals are still reconciled.
     */
    suspend fun sincronizar(context: Context) = withContext(Dispatchers.IO) {
        if (!licencaPermiteInstalacao(context)) return@withContext
        val apps = ClienteAplicativosGerenciados.consultar(context)
        apps?.filter { it.id in IDS }?.forEach {
            processar(context.applicationContext, it)
        }
        reconciliarPendencias(context.applicationContext)
    }

    /**
     * Allows work only with a stored session, a non-blank clienteId and status ATIVA or
     * AVISO_EXPIRACAO. processar re-checks this inside the lock and again after the download, so a
     * status change mid-download stops the install.
     */
    internal fun licencaPermiteInstalacao(context: Context): Boolean {
        val sessao = GerenciadorSessaoHelper.obterSessao(context) ?: return false
        return sessao.clienteId.isNotBlank() && sessao.statusAssinatura in setOf("ATIVA", "AVISO_EXPIRACAO")
    }

    /**
     * apply() writes asynchronously. The broadcast is limited to this app's own package so its own
     * components can refresh.
     */
    private fun atualizarEstado(context: Context, appId: String, estado: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("estado_$appId", estado).apply()
        context.sendBroadcast(Intent(MonitoramentoForegroundService.ACAO_DADOS_ATUALIZADOS).setPackage(context.packageName))
    }

    /**
     * An installed active package overrides any stored state. Any other value, including "PRONTO"
     * when the package has since been removed, falls to the else branch: "Não configurado" for
     * apk1/apk2, "Aguardando download…" otherwise.
     */
    fun textoEstado(context: Context, appId: String): String {
        if (pacoteAtivo(context, appId) != null) return "Pronto para abrir"
        val estado = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("estado_$appId", null)
        return when (estado) {
            "BAIXANDO" -> "Baixando…"
            "INSTALANDO" -> "Aguardando instalação…"
            "FALHA" -> "Falha na instalação"
            "AGUARDANDO" -> "Aguardando download…"
            else -> if (appId == "apk1" || appId == "apk2") "Não configurado" else "Aguardando download…"
        }
    }

    private suspend fun processar(context: Context, app: ConfiguracaoAppGerenciado) {
        val url = app.urlDownload?.trim().orEmpty()
        val pacote = app.packageName?.trim().orEmpty()
        // Apps with no URL or package are skipped without any state being written, which is why
        // textoEstado shows apk1/apk2 as not configured.
        if (url.isEmpty() || pacote.isEmpty()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.contains("estado_${app.id}")) atualizarEstado(context, app.id, "AGUARDANDO")
        // Revisions default to 0. concluida takes the higher of the server's and the local value,
        // e.g. server 2 and local 3 gives 3.
        val solicitada = app.distribuicao?.revisaoSolicitada ?: 0
        val concluida = maxOf(app.distribuicao?.revisaoAplicada ?: 0, prefs.getInt("aplicada_${app.id}", 0))
        val ativo = pacoteAtivo(context, app.id)

        // Revisão já aplicada localmente, mas ainda não confirmada no servidor: reenvia o resultado.
        if (ativo != null && solicitada > 0 && prefs.getInt("aplicada_${app.id}", 0) >= solicitada && (app.distribuicao?.revisaoAplicada ?: 0) < solicitada) {
            // Cleanup is still pending when the replaced package is remembered and remains
            // installed.
            val anterior = prefs.getString("anterior_${app.id}", null)
            val limpeza = anterior != null && pacoteInstalado(context, anterior)
            ClienteAplicativosGerenciados.informarResultado(
                context,
                app.id,
                solicitada,
                if (limpeza) "LIMPEZA_PENDENTE" else "INSTALADO",
                ativo,
                anterior,
                limpeza,
            )
            return
        }
        // Example: solicitada 3 and concluida 3 with a status other than PENDENTE means nothing to
        // do. A PENDENTE status forces a new install even at the same revision.
        if (ativo != null && solicitada <= concluida && app.distribuicao?.status != "PENDENTE") return
        if (ativo != null && solicitada == 0 && app.distribuicao == null) return
        // A flag older than RETRY_MS is treated as stale and cleared so a new attempt can start. A
        // fresher flag means an install is in flight, so this run returns.
        if (prefs.getBoolean("instalando_${app.id}", false)) {
            if (System.currentTimeMillis() - prefs.getLong("ultima_tentativa_${app.id}", 0) > RETRY_MS) {
                prefs.edit().putBoolean("instalando_${app.id}", false).apply()
            } else return
        }
        // Non-pending retries are throttled by the last attempt time, while PENDENTE bypasses the
        // cooldown. The default of 0 lets the first attempt through.
        if (app.distribuicao?.status != "PENDENTE" && System.currentTimeMillis() - prefs.getLong("ultima_tentativa_${app.id}", 0) < RETRY_MS) return

        mutex.withLock {
            if (!licencaPermiteInstalacao(context)) return
            // Re-checked under the lock because another run may have set the flag while this one
            // waited.
            if (prefs.getBoolean("instalando_${app.id}", false)) return
            // Stamped before downloading, so failed downloads also count toward the cooldown.
            prefs.edit().putLong("ultima_tentativa_${app.id}", System.currentTimeMillis()).apply()
            val temporario = File(context.cacheDir, "managed-apps/${app.id}/novo.apk")
            try {
                atualizarEstado(context, app.id, "BAIXANDO")
                val apk = baixar(url, temporario) ?: throw IllegalStateException("Falha ao baixar o APK")
                val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
                    ?: throw IllegalStateException("Arquivo não é um APK Android válido")
                // Rejects an APK whose manifest package differs from the package the server
                // declared.
                if (info.packageName != pacote) {
                    throw IllegalStateException("APK pertence a ${info.packageName}, não a $pacote")
                }
                // Stored so reconciliarPendencias can tell whether this version, or a newer one,
                // is actually installed.
                val versao = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
                // The currently active package, only when it differs from the new one. A null here
                // later reaches putString, which removes the key, so a same-package update forgets
                // any earlier previous package.
                val anterior = ativo.takeIf { it != pacote }
                // Yields 0 when the package is absent, so any real install time exceeds it.
                val ultimaAtualizacaoAntes = runCatching {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(pacote, 0).lastUpdateTime
                }.getOrDefault(0L)
                // Returning here leaves the lock without setting the install flag.
                if (!licencaPermiteInstalacao(context)) return
                // These keys are the contract read later by concluirInstalacao, falharInstalacao
                // and reconciliarPendencias.
                prefs.edit()
                    .putBoolean("instalando_${app.id}", true)
                    .putInt("pendente_${app.id}", solicitada)
                    .putString("esperado_${app.id}", pacote)
                    .putString("anterior_${app.id}", anterior)
                    .putLong("versao_${app.id}", versao)
                    .putLong("antes_${app.id}", ultimaAtualizacaoAntes)
                    .apply()
                atualizarEstado(context, app.id, "INSTALANDO")
                // A true result only means an installer was started, not that the package is
                // installed.
                if (!instalar(context, app.id, solicitada, apk)) throw IllegalStateException("Não foi possível iniciar o instalador Android")
            } catch (error: Exception) {
                // Any step's exception clears the flag, marks FALHA and reports the message cut to
                // 500 characters.
                Log.e(TAG, "Falha em ${app.id}: ${error.message}", error)
                prefs.edit().putBoolean("instalando_${app.id}", false).apply()
                atualizarEstado(context, app.id, "FALHA")
                ClienteAplicativosGerenciados.informarResultado(context, app.id, solicitada, "FALHA", null, null, false, error.message?.take(500))
            }
        }
    }

    /**
     * Follows at most five hops. Each 3xx Location is resolved against the request URL and
     * retried, only http/https URLs with a host are accepted, and a null return means no usable
     * file.
     */
    private fun baixar(urlInicial: String, destino: File): File? {
        destino.parentFile?.mkdirs()
        var url = urlInicial
        repeat(5) {
            val parsed = Uri.parse(url)
            if (parsed.scheme?.lowercase() !in setOf("https", "http")) return null
            val host = parsed.host
            if (host.isNullOrBlank()) return null
            val pedido = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 10; TV Box) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.127 Mobile Safari/537.36")
                .build()
            // use() closes the response on every path, including the redirect continue.
            http.newCall(pedido).execute().use { response ->
                if (response.code in 300..399) {
                    url = response.header("Location")
                        ?.let { response.request.url.resolve(it)?.toString() }
                        ?: return null
                    return@repeat
                }
                if (!response.isSuccessful) return null
                val body = response.body ?: return null
                // An unknown length arrives as -1 and passes here; the streaming count below still
                // enforces the limit.
                if (body.contentLength() > MAX_APK_BYTES) return null
                // Writes to a .part file and renames only on success, so a partial body never
                // replaces novo.apk.
                val temporario = File(destino.parentFile, "novo.apk.part")
                try {
                    var total = 0L
                    body.byteStream().use { input ->
                        java.io.FileOutputStream(temporario).use { output ->
                            val buffer = ByteArray(65_536)
                            while (true) {
                                val lidos = input.read(buffer)
                                if (lidos < 0) break
                                total += lidos
                                if (total > MAX_APK_BYTES) {
                                    // This exception propagates to processar after the finally
                                    // block removes the partial file.
                                    throw IllegalStateException("APK maior que o limite")
                                }
                                output.write(buffer, 0, lidos)
                            }
                            // Forces the bytes to disk before the rename publishes the file.
                            output.fd.sync()
                        }
                    }
                    if (total == 0L) return null
                    if (destino.exists()) destino.delete()
                    return if (temporario.renameTo(destino)) destino else null
                } finally {
                    // Deletes the partial file after a failed rename, an empty body or an oversize
                    // stop.
                    temporario.takeIf(File::exists)?.delete()
                }
            }
        }
        return null
    }

    /**
     * Tries three installers in order and returns true when one has been started. Only the root
     * path confirms completion directly. The session path reports through the receiver's
     * PendingIntent, and the visible installer is resolved only by reconciliarPendencias.
     */
    private suspend fun instalar(context: Context, appId: String, revisao: Int, apk: File): Boolean {
        // 1) PackageInstaller (Device Owner, instalação silenciosa)
        if (GerenciadorKioskHelper.ehDeviceOwner(context)) {
            try {
                val installer = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                // API 31 and later can commit without a confirmation prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                val sessionId = installer.createSession(params)
                val sessao = installer.openSession(sessionId)
                sessao.use { session ->
                    try {
                        session.openWrite("base.apk", 0, apk.length()).use { saida ->
                            apk.inputStream().use { entrada -> entrada.copyTo(saida) }
                            session.fsync(saida)
                        }
                    } catch (error: Exception) {
                        // Sem abandonar, a sessão e o que já foi gravado nela ficam retidos a cada falha
                        session.abandon()
                        throw error
                    }
                    // The session id serves as the request code, giving each install its own
                    // PendingIntent.
                    val callback = callback(context, ResultadoAplicativoGerenciadoReceiver.ACAO_INSTALACAO, appId, revisao, sessionId)
                    session.commit(callback.intentSender)
                }
                // Any failure in this branch is logged and falls through to the root attempt.
                return true
            } catch (error: Exception) {
                Log.w(TAG, "PackageInstaller indisponível: ${error.message}")
            }
        }
        
        // 2) Installing via root (se disponível)
        try {
            // The -r flag replaces an existing install. Only exit code 0 counts, and any other
            // result or exception falls through to the visible installer.
            val comando = "pm install -r \"${apk.absolutePath}\""
            val processo = Runtime.getRuntime().exec(arrayOf("su", "-c", comando))
            if (processo.waitFor() == 0) {
                concluirInstalacao(context, appId)
                return true
            }
        } catch (_: Exception) {}

        // 3) Fallback do instalador manual do Android
        return try {
            // The authority is derived from this app's package name. The APK in the cache
            // directory is shared through this content URI.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apk
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Instalador visível indisponível", e)
            false
        }
    }

    /**
     * FLAG_UPDATE_CURRENT replaces extras on a matching PendingIntent with the same request code.
     * On API 31 and later FLAG_MUTABLE lets the system add its result extras.
     */
    private fun callback(context: Context, action: String, appId: String, revisao: Int, requestCode: Int): PendingIntent {
        val intent = Intent(context, ResultadoAplicativoGerenciadoReceiver::class.java).apply {
            this.action = action
            putExtra("appId", appId)
            putExtra("revisao", revisao)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }

    /**
     * For each id it first settles removal of a replaced package, then checks any install still
     * flagged as in progress.
     */
    suspend fun reconciliarPendencias(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        IDS.forEach { id ->
            val anterior = prefs.getString("anterior_$id", null)
            if (anterior != null) {
                if (pacoteInstalado(context, anterior)) {
                    // Uninstall is retried at most once per RETRY_MS, measured from the timestamp
                    // removerAnterior records.
                    if (System.currentTimeMillis() - prefs.getLong("ultima_remocao_$id", 0L) > RETRY_MS) {
                        removerAnterior(context, id, prefs.getInt("aplicada_$id", 0), anterior)
                    }
                } else concluirRemocao(context, id)
            }
            if (prefs.getBoolean("instalando_$id", false)) {
                val esperado = prefs.getString("esperado_$id", null) ?: return@forEach
                val instalado = runCatching { context.packageManager.getPackageInfo(esperado, 0) }.getOrNull()
                if (instalado != null) {
                    val versaoAtual = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) instalado.longVersionCode else @Suppress("DEPRECATION") instalado.versionCode.toLong()
                    // A missing version defaults to Long.MAX_VALUE so it can never match.
                    val esperada = prefs.getLong("versao_$id", Long.MAX_VALUE)
                    val antes = prefs.getLong("antes_$id", 0L)
                    // Example: expected 120, installed 120, lastUpdateTime 2000 after an antes of
                    // 1000 means success. The same version with an unchanged time does not.
                    if (versaoAtual >= esperada && instalado.lastUpdateTime > antes) {
                        concluirInstalacao(context, id)
                        return@forEach
                    }
                }
                // After ten minutes without confirmation the attempt is failed and reported using
                // the pending revision.
                if (System.currentTimeMillis() - prefs.getLong("ultima_tentativa_$id", 0) > RETRY_MS * 2) {
                    val (revisao, _) = falharInstalacao(context, id)
                    ClienteAplicativosGerenciados.informarResultado(context, id, revisao, "FALHA", null, null, false, "Instalação não confirmada pelo Android")
                }
            }
        }
    }

    /**
     * Writes nothing unless an expected package is recorded and actually installed.
     */
    suspend fun concluirInstalacao(context: Context, appId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val esperado = prefs.getString("esperado_$appId", null) ?: return
        val revisao = prefs.getInt("pendente_$appId", 0)
        val anterior = prefs.getString("anterior_$appId", null)
        // Só conclui se o pacote esperado já estiver instalado.
        try {
            context.packageManager.getPackageInfo(esperado, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return
        }
        // Promotes the expected package to active, records the pending revision as applied and
        // clears the in-progress flag.
        prefs.edit().putString("ativo_$appId", esperado).putInt("aplicada_$appId", revisao).putBoolean("instalando_$appId", false).apply()
        atualizarEstado(context, appId, "PRONTO")
        GerenciadorKioskHelper.blindarDedicatedDevice(context)
        // Cleanup is pending only when a different previous package is still installed. In that
        // case the result is LIMPEZA_PENDENTE, and an uninstall is started at the end.
        val limpezaPendente = !anterior.isNullOrBlank() && anterior != esperado && pacoteInstalado(context, anterior)
        ClienteAplicativosGerenciados.informarResultado(
            context,
            appId,
            revisao,
            if (limpezaPendente) "LIMPEZA_PENDENTE" else "INSTALADO",
            esperado,
            anterior,
            limpezaPendente,
        )
        // Removes the downloaded APK, and for unitv also a cache file named unitv.apk.
        File(context.cacheDir, "managed-apps/$appId/novo.apk").takeIf(File::exists)?.delete()
        if (appId == "unitv") File(context.cacheDir, "unitv.apk").delete()
        if (limpezaPendente) removerAnterior(context, appId, revisao, anterior!!)
    }

    private fun removerAnterior(context: Context, appId: String, revisao: Int, anterior: String) {
        // Never uninstalls this app itself or whichever package is currently active for the id.
        if (anterior == context.packageName || anterior == context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("ativo_$appId", null)) return
        // Stamped before the attempt, so even a failing uninstall is not retried for RETRY_MS.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("ultima_remocao_$appId", System.currentTimeMillis()).apply()
        try {
            // Int overflow wraps, and the mask clears the sign bit so the request code is never
            // negative.
            val requestCode = (appId.hashCode() * 31 + revisao) and 0x7fff_ffff
            val callback = callback(context, ResultadoAplicativoGerenciadoReceiver.ACAO_REMOCAO, appId, revisao, requestCode)
            context.packageManager.packageInstaller.uninstall(anterior, callback.intentSender)
        } catch (error: Exception) {
            Log.w(TAG, "Remoção pendente de $anterior: ${error.message}")
        }
    }

    /**
     * Reports LIMPO only once the previous package is gone and an active one is known. Removing
     * the key ends further removal attempts for this id.
     */
    suspend fun concluirRemocao(context: Context, appId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val anterior = prefs.getString("anterior_$appId", null) ?: return
        if (pacoteInstalado(context, anterior)) return
        val revisao = prefs.getInt("aplicada_$appId", 0)
        val ativo = prefs.getString("ativo_$appId", null) ?: return
        prefs.edit().remove("anterior_$appId").apply()
        ClienteAplicativosGerenciados.informarResultado(context, appId, revisao, "LIMPO", ativo)
    }

    /**
     * Leaves pendente, esperado and the other keys in place and returns the pending revision with
     * the active package, if any.
     */
    fun falharInstalacao(context: Context, appId: String): Pair<Int, String?> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val revisao = prefs.getInt("pendente_$appId", 0)
        prefs.edit().putBoolean("instalando_$appId", false).apply()
        atualizarEstado(context, appId, "FALHA")
        return revisao to prefs.getString("ativo_$appId", null)
    }

    /**
     * Prefers the stored active package if it is still installed, otherwise the first installed
     * candidate listed for that id.
     */
    fun pacoteAtivo(context: Context, appId: String): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString("ativo_$appId", null)?.let { if (pacoteInstalado(context, it)) return it }
        GerenciadorAppsHelper.obterListaAplicativosPadrao().firstOrNull { it.id == appId }?.pacotesCandidatos?.forEach {
            if (pacoteInstalado(context, it)) return it
        }
        return null
    }

    /**
     * Any exception from the lookup, such as NameNotFoundException, counts as not installed.
     */
    private fun pacoteInstalado(context: Context, pacote: String) = runCatching { context.packageManager.getPackageInfo(pacote, 0); true }.getOrDefault(false)
}
