/*
 * Keeps a foreground service alive that sends a heartbeat to the server about once a minute and
 * holds a WebSocket for server orders, turning both into a saved session, app broadcasts and the
 * lock or login screens. onCreate starts things in order: notification, local receivers, socket,
 * then the heartbeat loop. Each heartbeat reply ends the session when authentication is pending,
 * or otherwise saves a merged session, may start an OTA update, and then locks or unlocks. With no
 * reply, the saved session decides. All background work runs in escopo, which onDestroy cancels
 * after closing the socket.
 */
package com.draradex.mdm.servicos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.content.ContextCompat

import com.draradex.mdm.dominio.modelo.DadosCobrancaBloqueio
import com.draradex.mdm.dominio.modelo.SessaoUsuario
import com.draradex.mdm.rede.ClienteAplicativosGerenciados
import com.draradex.mdm.rede.ClienteHttpHeartbeat
import com.draradex.mdm.rede.ClienteWebSocketDispositivo
import com.draradex.mdm.rede.OuvinteEventosDispositivo
import com.draradex.mdm.ui.BloqueioOverlayActivity
import com.draradex.mdm.ui.LoginActivity
import com.draradex.mdm.utilitarios.AtualizadorOtaHelper
import com.draradex.mdm.utilitarios.ConfiguracaoServidorHelper
import com.draradex.mdm.utilitarios.GerenciadorDistribuicaoApps
import com.draradex.mdm.utilitarios.GerenciadorSessaoHelper
import com.draradex.mdm.utilitarios.IdentificadorHardwareHelper
import com.draradex.mdm.utilitarios.ReferenciaTempoServidor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground Service principal do TV Box Manager.
 * Gerencia o heartbeat a cada 60s e o estado do WebSocket de ordens.
 */
class MonitoramentoForegroundService : Service(), OuvinteEventosDispositivo {

    private val TAG = "MonitoramentoService"
    private val CANAL_ID = "CANAL_MONITORAMENTO_TVBOX"
    private val NOTIFICACAO_ID = 1001
    /**
     * SupervisorJob keeps one failing child, such as a sync or an OTA download, from cancelling
     * the heartbeat loop or the other coroutines in this scope.
     */
    private val escopo = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Replaced whenever inicializarConexoes runs, so it holds the most recently built socket
     * client.
     */
    private var clienteWs: ClienteWebSocketDispositivo? = null
    private val INTERVALO_HEARTBEAT_MS = 60_000L // 60 segundos (1 minuto)

    /**
     * Runs on the main thread, so network work is either launched into escopo or handled inside
     * the socket client.
     */
    private val receiverAcoesLocais = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACAO_FORCAR_HEARTBEAT) {
                executarHeartbeatImediato()
            } else if (intent.action == ACAO_RECONEXAO_APPS) {
                // Rebuilds the socket with the server URL and token read fresh at this moment, so
                // changed settings take effect without restarting the service.
                inicializarConexoes()
                // Após reconectar, força a sincronização do catálogo
                escopo.launch {
                    GerenciadorDistribuicaoApps.sincronizar(this@MonitoramentoForegroundService)
                }
            }
        }
    }

    companion object {
        const val ACAO_FORCAR_HEARTBEAT = "com.draradex.mdm.FORCAR_HEARTBEAT"
        const val ACAO_RECONEXAO_APPS = "com.draradex.mdm.RECONEXAO_APPS"
        const val ACAO_STATUS_CONEXAO = "com.draradex.mdm.STATUS_CONEXAO"
        const val EXTRA_ESTA_ONLINE = "esta_online"
        const val ACAO_DADOS_ATUALIZADOS = "com.draradex.mdm.ACAO_DADOS_ATUALIZADOS"
    }

    override fun onCreate() {
        super.onCreate()
        // Promotes the service to foreground before any connection work starts.
        iniciarNotificacaoForeground()
        registrarReceiversInternos()
        inicializarConexoes()
        iniciarLoopHeartbeat()
    }

    private fun registrarReceiversInternos() {
        val filtro = IntentFilter().apply {
            addAction(ACAO_FORCAR_HEARTBEAT)
            addAction(ACAO_RECONEXAO_APPS)
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app; ContextCompat
        // applies the flag across API levels.
        ContextCompat.registerReceiver(this, receiverAcoesLocais, filtro, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun iniciarNotificacaoForeground() {
        // Notification channels exist only from API 26; IMPORTANCE_LOW keeps the permanent
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canal = NotificationChannel(
                CANAL_ID,
                "Serviço de Monitoramento MDM",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Monitora o estado e conectividade do terminal de TV Box."
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(canal)
        }

        // Older versions use the builder without a channel ID.
        val notificacao = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CANAL_ID)
                .setContentTitle("Terminal MDM Conectado")
                .setContentText("Monitoramento e telemetria ativos.")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build()
        } else {
            Notification.Builder(this)
                .setContentTitle("Terminal MDM Conectado")
                .setContentText("Monitoramento e telemetria ativos.")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build()
        }

        // The notification ID must be nonzero for startForeground to accept it.
        startForeground(NOTIFICACAO_ID, notificacao)
    }

    private fun inicializarConexoes() {
        val urlBase = ConfiguracaoServidorHelper.obterUrlServidor(this)
        val serial = IdentificadorHardwareHelper.obterNumeroSerial(this)
        
        // Closes the previous socket first, so a reconnect request never leaves two sockets
        // receiving orders.
        clienteWs?.desconectar()
        clienteWs = ClienteWebSocketDispositivo(urlBase, serial, this, ClienteAplicativosGerenciados.obterToken(this)).apply {
            conectar()
        }
    }

    private fun iniciarLoopHeartbeat() {
        escopo.launch {
            // The loop ends when escopo is cancelled, and delay is cancellable. The real period is
            // 60 s plus the time the heartbeat and sync take, because the delay only starts after
            // both finish.
            while (isActive) {
                executarHeartbeatInterno()
                // Sincroniza os apps gerenciados silenciosamente em cada ciclo de heartbeat (60s)
                GerenciadorDistribuicaoApps.sincronizar(this@MonitoramentoForegroundService)
                delay(INTERVALO_HEARTBEAT_MS)
            }
        }
    }

    /**
     * Runs alongside the loop, so two heartbeats can overlap.
     */
    private fun executarHeartbeatImediato() {
        escopo.launch {
            executarHeartbeatInterno()
        }
    }

    private suspend fun executarHeartbeatInterno() {
        val urlBase = ConfiguracaoServidorHelper.obterUrlServidor(this)
        val infoHardware = IdentificadorHardwareHelper.obterInformacoesCompletas(this@MonitoramentoForegroundService)
        
        val resposta = ClienteHttpHeartbeat.enviarPing(urlBase, infoHardware)
        if (resposta != null) {
            notificarStatusConexao(true)

            // Autenticação pendente ou sem dados do cliente: encerra a sessão e volta ao login.
            // Sem sessão salva o login já está na tela: reabri-lo a cada ciclo apagaria o que se digita.
            val cliente = resposta.cliente
            // Either condition ends the session, for example a reply with status "ATIVA" but no
            // cliente object. Nothing below this block runs in that case.
            if (resposta.statusLicenca == "PENDENTE_AUTENTICACAO" || cliente == null) {
                // Read before encerrarSessao clears the session. This lets the login screen open
                // only when a session existed, instead of on every cycle.
                val haviaSessao = GerenciadorSessaoHelper.obterSessao(this@MonitoramentoForegroundService) != null
                GerenciadorSessaoHelper.encerrarSessao(this@MonitoramentoForegroundService)
                fecharTelaBloqueio()
                sendBroadcast(Intent(ACAO_DADOS_ATUALIZADOS))
                if (haviaSessao) abrirTelaLogin()
                return
            }

            // Registra a referência de tempo informada pelo servidor
            ReferenciaTempoServidor.registrar(this@MonitoramentoForegroundService, resposta.horarioServidorMs, resposta.vencimentoLicencaMs)

            // 1. Sempre persistir os dados novos (como ID oficial, Nome real, status de teste, e Pix) localmente
            val sessaoAtual = GerenciadorSessaoHelper.obterSessao(this@MonitoramentoForegroundService)
            // Each field prefers the server value, then the saved one, then a default. For
            // example, if cliente.id is null and the saved clienteId is "42", "42" is kept; if
            // both are null, the result is "". The token is only carried over from the saved
            // session.
            val sessaoAtualizada = SessaoUsuario(
                clienteId = cliente.id ?: sessaoAtual?.clienteId ?: "",
                nomeCliente = cliente.nome ?: sessaoAtual?.nomeCliente ?: "Cliente TV Master",
                planoNome = resposta.planoNome,
                valorMensal = resposta.valorMensal,
                dataVencimento = resposta.dataVencimento,
                statusAssinatura = resposta.statusLicenca,
                emPeriodoTeste = resposta.emPeriodoTeste,
                precisaAvisoExpiracao = resposta.precisaAvisoExpiracao,
                diasRestantes = resposta.diasRestantes,
                pixQrCode = resposta.pix?.qrCode ?: sessaoAtual?.pixQrCode ?: "",
                pixCopiaECola = resposta.pix?.copiaECola ?: sessaoAtual?.pixCopiaECola ?: "",
                tokenAutenticacao = sessaoAtual?.tokenAutenticacao ?: "",
                horarioServidorMs = resposta.horarioServidorMs,
                vencimentoLicencaMs = resposta.vencimentoLicencaMs
            )
            // The session is saved before the lock decision below, so estaLogado judges the data
            // just received.
            GerenciadorSessaoHelper.salvarSessao(this@MonitoramentoForegroundService, sessaoAtualizada)
            sendBroadcast(Intent(ACAO_DADOS_ATUALIZADOS))

            // 2. Verificar se há atualização OTA disponível no ping
            resposta.atualizacao?.let { info ->
                if (info.precisaAtualizar) {
                    Log.i(TAG, "⚡ [OTA AUTOMÁTICA] Servidor informou nova versão disponível (${info.versaoDisponivel}). Iniciando download autônomo...")
                    // Launched separately, so the download does not delay the rest of this
                    // heartbeat.
                    escopo.launch {
                        AtualizadorOtaHelper.baixarEInstalarAutomatico(this@MonitoramentoForegroundService, info.urlDownload, info.versaoDisponivel)
                    }
                }
            }

            // 3. Bloqueio se o servidor pedir ou se a licença estiver expirada
            val estaLogado = resposta.statusLicenca != "PENDENTE_AUTENTICACAO" && GerenciadorSessaoHelper.estaLogado(this@MonitoramentoForegroundService)
            
            // The pending status has already returned above, so the result here depends only on
            // estaLogado for the session just saved.
            if (!estaLogado) {
                GerenciadorSessaoHelper.encerrarSessao(this@MonitoramentoForegroundService)
                abrirTelaLogin()
            } else {
                // The lock amount uses the Pix value when present and otherwise the monthly value.
                // A blank due date is shown as a placeholder.
                if (resposta.precisaBloquear || resposta.statusLicenca == "EXPIRADA_BLOQUEADA") {
                    val cobranca = DadosCobrancaBloqueio(
                        qrCodePix = resposta.pix?.qrCode ?: "",
                        copiaEColaPix = resposta.pix?.copiaECola ?: "",
                        valor = resposta.pix?.valor ?: resposta.valorMensal,
                        dataVencimento = resposta.dataVencimento.ifBlank { "--/--/----" },
                        motivo = "Licença expirada. Efetue o pagamento via Pix para renovar o acesso."
                    )
                    abrirTelaBloqueio(cobranca)
                } else if (setOf("ATIVA", "AVISO_EXPIRACAO").contains(resposta.statusLicenca)) {
                    // Only these two statuses close the lock screen. Any other status neither
                    // opens nor closes it on this path.
                    fecharTelaBloqueio()
                }
            }
        } else {
            // Offline path: no server data is written, and the decision uses only the last saved
            // session.
            notificarStatusConexao(false)
            // Sem resposta do servidor: avalia a sessão persistida anteriormente
            val sessaoOffline = GerenciadorSessaoHelper.obterSessao(this@MonitoramentoForegroundService)
            
            // A null session does nothing, because login is already showing. A saved session with
            // a blank clienteId or a pending status reopens login.
            if (sessaoOffline == null || sessaoOffline.clienteId.isBlank() || sessaoOffline.statusAssinatura == "PENDENTE_AUTENTICACAO") {
                // Sem sessão salva o login já está na tela
                if (sessaoOffline != null) abrirTelaLogin()
            } else {
                // A partir das informações do último ping que foram guardadas, valida seu status
                if (!setOf("ATIVA", "AVISO_EXPIRACAO").contains(sessaoOffline.statusAssinatura)) {
                    // Any saved status other than "ATIVA" or "AVISO_EXPIRACAO", for example
                    // "EXPIRADA_BLOQUEADA", locks the device without Pix codes, using the stored
                    // amount and due date.
                    val cobrancaOffline = DadosCobrancaBloqueio(
                        qrCodePix = "",
                        copiaEColaPix = "",
                        valor = sessaoOffline.valorMensal,
                        dataVencimento = sessaoOffline.dataVencimento,
                        motivo = "Licença sem acesso válido. Aguarde a conexão com o servidor para verificar ou renovar."
                    )
                    abrirTelaBloqueio(cobrancaOffline)
                }
            }

            // Avisar a tela para recarregar os dados da assinatura
            sendBroadcast(Intent(ACAO_DADOS_ATUALIZADOS))
        }
    }

    /**
     * Sent on every heartbeat result and on every socket connect or disconnect, so listeners may
     * see the status flip between the two sources.
     */
    private fun notificarStatusConexao(online: Boolean) {
        val intent = Intent(ACAO_STATUS_CONEXAO)
        intent.putExtra(EXTRA_ESTA_ONLINE, online)
        sendBroadcast(intent)
    }

    // --- Implementação do OuvinteEventosDispositivo (WebSocket) ---

    override fun aoConectar() {
        // A new connection may mean missed distribution notices, so the catalog is synced right
        // away.
        notificarStatusConexao(true)
        // Sincroniza com o servidor assim que o socket conecta
        escopo.launch {
            GerenciadorDistribuicaoApps.sincronizar(this@MonitoramentoForegroundService)
        }
    }

    override fun aoDesconectar() {
        notificarStatusConexao(false)
    }

    /**
     * Opens the lock screen directly, without checking session or license state.
     */
    override fun aoReceberOrdemBloqueio(cobranca: DadosCobrancaBloqueio) {
        Log.w(TAG, "Ordem de bloqueio recebida! Abrindo overlay Pix...")
        abrirTelaBloqueio(cobranca)
    }

    override fun aoReceberOrdemDesbloqueio() {
        Log.i(TAG, "Ordem de liberação recebida! Fechando tela de bloqueio...")
        fecharTelaBloqueio()
    }

    /**
     * The download runs in escopo, so it is cancelled if the service is destroyed.
     */
    override fun aoReceberOrdemAtualizacao(urlDownload: String, versao: Int) {
        Log.i(TAG, "🚀 Recebida solicitação de Atualização OTA para versão $versao. URL: $urlDownload")
        escopo.launch {
            AtualizadorOtaHelper.baixarEInstalarAutomatico(this@MonitoramentoForegroundService, urlDownload, versao)
        }
    }

    /**
     * The app ID and revision are only logged; the full sync decides what to install.
     */
    override fun aoReceberOrdemInstalacaoApp(appId: String, revisao: Int) {
        Log.i(TAG, "Aviso de distribuição $appId revisão $revisao")
        // Realiza a sincronização silenciosa de forma imediata ao receber aviso
        escopo.launch {
            GerenciadorDistribuicaoApps.sincronizar(this@MonitoramentoForegroundService)
        }
    }

    /**
     * Clears the session before opening login, then asks the server at once so its reply settles
     * the new state.
     */
    override fun aoReceberSessaoRevogada() {
        GerenciadorSessaoHelper.encerrarSessao(this@MonitoramentoForegroundService)
        fecharTelaBloqueio()
        sendBroadcast(Intent(ACAO_DADOS_ATUALIZADOS))
        abrirTelaLogin()
        executarHeartbeatImediato()
    }

    private fun abrirTelaBloqueio(cobranca: DadosCobrancaBloqueio) {
        val intent = Intent(this, BloqueioOverlayActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service. CLEAR_TOP with SINGLE_TOP
            // hands new billing data to an existing lock screen instead of stacking another one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or 
                     Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                     Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(BloqueioOverlayActivity.EXTRA_DADOS_COBRANCA, cobranca)
        }
        this.startActivity(intent)
    }

    private fun abrirTelaLogin() {
        val intent = Intent(this, LoginActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK removes the other activities in the task, so login becomes
            // the only screen in it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        this.startActivity(intent)
    }

    private fun fecharTelaBloqueio() {
        // The service holds no reference to the lock activity, so it asks it to close by
        // broadcast.
        val intent = Intent(BloqueioOverlayActivity.ACAO_DESBLOQUEAR)
        sendBroadcast(intent)
    }

    /**
     * Started only; binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        try {
            // unregisterReceiver throws when the receiver is not registered, so that case is
            // ignored.
            unregisterReceiver(receiverAcoesLocais)
        } catch (e: Exception) {
            // Ignorado
        }
        clienteWs?.desconectar()
        // Cancelled last. This stops the heartbeat loop and any pending sync or OTA coroutine.
        escopo.cancel()
    }
}
