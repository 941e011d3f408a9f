/*
 * Runs the device's home screen. It checks the cached session, then either sends the user to login
 * or the billing block screen, or shows the launcher with kiosk lockdown. While the launcher
 * shows, it draws header, subscription and app cards from the session helpers. It starts the
 * monitoring service and listens for its broadcasts to refresh connection state, session data and
 * icons. Background coroutines provision a token, sync managed apps and check the server for a
 * newer APK to install over the air. Every app launch re-checks the session, so a lapsed
 * subscription is caught at click time.
 */
package com.draradex.mdm.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.draradex.mdm.R
import com.draradex.mdm.dominio.modelo.AplicativoItem
import com.draradex.mdm.dominio.modelo.DadosCobrancaBloqueio
import com.draradex.mdm.rede.ClienteAplicativosGerenciados
import com.draradex.mdm.rede.ClienteHttpHeartbeat
import com.draradex.mdm.servicos.MonitoramentoForegroundService
import com.draradex.mdm.utilitarios.AtualizadorOtaHelper
import com.draradex.mdm.utilitarios.AutoConfiguracaoSistemaHelper
import com.draradex.mdm.utilitarios.ConfiguracaoServidorHelper
import com.draradex.mdm.utilitarios.GerenciadorAppsHelper
import com.draradex.mdm.utilitarios.GerenciadorDistribuicaoApps
import com.draradex.mdm.utilitarios.GerenciadorKioskHelper
import com.draradex.mdm.utilitarios.GerenciadorSessaoHelper
import com.draradex.mdm.utilitarios.GerenciadorWifiHelper
import com.draradex.mdm.utilitarios.IdentificadorHardwareHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launcher screen whose session gate runs in onCreate, again in onResume and again whenever the
 * service reports new data.
 */
class LauncherActivity : AppCompatActivity() {

    /**
     * All view references stay null until inicializarViews runs, and every write uses ?., so
     * updates made before then, or for views absent from the layout, are silently skipped.
     */
    private var tvNomeCliente: TextView? = null
    private var tvStatusAssinatura: TextView? = null
    private var tvStatusConexao: TextView? = null
    private var indicadorStatus: View? = null
    private var tvRedeWifiAtual: TextView? = null
    private var tvSerialLauncher: TextView? = null
    private var bannerPeriodoTeste: View? = null
    private var tvTituloBannerTeste: TextView? = null
    private var tvSubtituloBannerTeste: TextView? = null
    private var tvDiasRestantesBadge: TextView? = null

    /**
     * Handles the two actions added in registrarReceiverStatus. A missing online extra defaults to
     * false, so the indicator then shows offline.
     */
    private val receiverStatus = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == MonitoramentoForegroundService.ACAO_STATUS_CONEXAO) {
                val isOnline = intent.getBooleanExtra(MonitoramentoForegroundService.EXTRA_ESTA_ONLINE, false)
                atualizarIndicadorConexao(isOnline)
            } else if (intent.action == MonitoramentoForegroundService.ACAO_DADOS_ATUALIZADOS) {
                // May open the block screen and finish this activity if the refreshed session is
                // now EXPIRADA_BLOQUEADA.
                carregarDadosSessao()
                carregarIconesDosApps() // Recarrega os ícones com os dados novos
            }
        }
    }

    /**
     * Both session checks run before setContentView, so the login and block paths never inflate
     * the layout or start the service and receiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sem sessão válida em cache, volta para a tela de login
        val sessao = GerenciadorSessaoHelper.obterSessao(this)
        // A missing session and one still pending authentication are treated alike: the cache is
        // cleared before going to login.
        if (sessao == null || sessao.statusAssinatura == "PENDENTE_AUTENTICACAO") {
            GerenciadorSessaoHelper.encerrarSessao(this)
            abrirTelaLogin()
            finish()
            return
        }

        // The expiry date is placed both in the billing fields and in the message text shown on
        // the block screen.
        if (sessao.statusAssinatura == "EXPIRADA_BLOQUEADA") {
            abrirTelaBloqueio(
                DadosCobrancaBloqueio(
                    sessao.pixQrCode,
                    sessao.pixCopiaECola,
                    sessao.valorMensal,
                    sessao.dataVencimento,
                    "Licença expirada em ${sessao.dataVencimento}. Efetue o pagamento via Pix para renovar o acesso."
                )
            )
            finish()
            return
        }

        setContentView(R.layout.activity_launcher)

        // 🔒 Ativa o modo imersivo do Kiosk
        GerenciadorKioskHelper.ativarModoImersivo(this)
        // 🔒 Blindagem Dedicated Device / LockTask
        GerenciadorKioskHelper.blindarDedicatedDevice(this)
        // The kiosk helpers run before the views are wired.
        GerenciadorKioskHelper.aplicarLockTaskSePermitido(this)

        // Runs once per creation, before any UI data is loaded.
        AutoConfiguracaoSistemaHelper.autoAtivarPermissoesDeFabrica(this)

        // Must come before carregarDadosSessao, which writes through the view fields this call
        // assigns.
        inicializarViews()
        carregarDadosSessao()
        carregarIconesDosApps()
        configurarBotoesApps()
        configurarBotoesServicos()

        // The receiver is registered here, after the early returns, which is why onDestroy must
        // tolerate a receiver that was never registered.
        iniciarServicoMonitoramento()
        registrarReceiverStatus()

        // Verifica logo ao abrir o launcher se existe atualização no servidor
        verificarAtualizacaoInicial()

        // Provisiona em background se ainda não houver token e sincroniza os apps gerenciados
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on a fresh IO scope that is not tied to the activity, so it can keep running
            // after the activity finishes.
            val token = ClienteAplicativosGerenciados.obterToken(this@LauncherActivity)
            if (token == null) {
                // Provisioning is tried only when no token is stored yet.
                val ok = ClienteAplicativosGerenciados.provisionar(this@LauncherActivity)
                if (ok) {
                    // Switches to Main because the restart calls stopService and startService on
                    // this activity.
                    withContext(Dispatchers.Main) {
                        reiniciarServicoMonitoramento() // Reinicia o monitoramento após o provisionamento
                    }
                }
            }
            // Sincroniza os aplicativos gerenciados
            GerenciadorDistribuicaoApps.sincronizar(this@LauncherActivity)
        }
    }
    /**
     * Works in two passes: status text for the four managed cards, then icons for the ten app
     * image views.
     */
    private fun carregarIconesDosApps() {
        val mapaTextoBotoes = mapOf(
            "unitv" to R.id.cardAppUnitv,
            "slim" to R.id.cardAppSlim,
            "apk1" to R.id.cardAppApk1,
            "apk2" to R.id.cardAppApk2
        )

        for ((idApp, cardId) in mapaTextoBotoes) {
            val card = findViewById<LinearLayout>(cardId)
            // The status text is taken as the card's last child. If the card is missing, has no
            // children (getChildAt(-1) returns null) or its last child is not a TextView, that
            // card is skipped.
            val textoAtualizacao = card?.getChildAt(card.childCount - 1) as? TextView
            if (textoAtualizacao != null) {
                textoAtualizacao.text = GerenciadorDistribuicaoApps.textoEstado(this, idApp)
            }
        }

        val apps = GerenciadorAppsHelper.obterListaAplicativosPadrao()
        val idsImagens = mapOf(
            "unitv" to findViewById<ImageView>(R.id.imgAppUnitv),
            "slim" to findViewById<ImageView>(R.id.imgAppSlim),
            "apk1" to findViewById<ImageView>(R.id.imgAppApk1),
            "apk2" to findViewById<ImageView>(R.id.imgAppApk2),
            "iptv" to findViewById<ImageView>(R.id.imgAppIptv),
            "youtube" to findViewById<ImageView>(R.id.imgAppYoutube),
            "netflix" to findViewById<ImageView>(R.id.imgAppNetflix),
            "globoplay" to findViewById<ImageView>(R.id.imgAppGloboplay),
            "spotify" to findViewById<ImageView>(R.id.imgAppSpotify),
            "plutotv" to findViewById<ImageView>(R.id.imgAppPlutoTv)
        )

        // Indexes the default list by id. If two entries share an id, the later one wins.
        val mapApps = apps.associateBy { it.id }

        // An image keeps its current drawable if its view is missing, its id is not in the list,
        // or the helper returns no icon.
        for ((idApp, imgView) in idsImagens) {
            if (imgView != null) {
                val app = mapApps[idApp]
                if (app != null) {
                    val icone = GerenciadorAppsHelper.obterIconeApp(this, app)
                    if (icone != null) {
                        imgView.setImageDrawable(icone)
                    }
                }
            }
        }
    }

    /**
     * Fire-and-forget check. The server URL is read on the calling thread and the network call
     * runs on IO.
     */
    private fun verificarAtualizacaoInicial() {
        // Consulta em Background para não travar a inicialização da UI
        val urlBase = ConfiguracaoServidorHelper.obterUrlServidor(this)
        CoroutineScope(Dispatchers.IO).launch {
            val info = ClienteHttpHeartbeat.consultarVersaoMaisRecente(urlBase)
            if (info != null) {
                // On API 28+ longVersionCode is narrowed to Int, and only its low 32 bits are
                // kept. Any exception while reading the package info falls back to 1.
                val versaoAtual = try {
                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pInfo.longVersionCode.toInt()
                    } else {
                        // Pre-P devices only expose the Int versionCode.
                        @Suppress("DEPRECATION")
                        pInfo.versionCode
                    }
                } catch (e: Exception) { 1 }

                // Disparamos se a versão no servidor for maior do que a instalada
                if (info.versaoMaisRecente > versaoAtual) {
                    Log.i("LauncherActivity", "⚡ Nova versão disponível no servidor (${info.versaoMaisRecente} > $versaoAtual). Disparando OTA...")
                    // Called from the IO coroutine with the activity as context.
                    AtualizadorOtaHelper.baixarEInstalarAutomatico(this@LauncherActivity, info.urlDownloadApk, info.versaoMaisRecente)
                }
            }
        }
    }

    /**
     * Repeats the onCreate session gate on every return to the foreground, so a session changed
     * elsewhere takes effect without recreating the activity.
     */
    override fun onResume() {
        super.onResume()
        // Reforça o modo imersivo sempre que a activity volta ao primeiro plano
        GerenciadorKioskHelper.ativarModoImersivo(this)

        // Recarrega ícones se a tela estiver montada
        if (findViewById<View>(R.id.cardAppUnitv) != null) {
            carregarIconesDosApps()
        }

        // Icons are reloaded before this check, so they may refresh on a screen that is about to
        // close.
        val sessao = GerenciadorSessaoHelper.obterSessao(this)
        if (sessao == null || sessao.statusAssinatura == "PENDENTE_AUTENTICACAO") {
            GerenciadorSessaoHelper.encerrarSessao(this)
            abrirTelaLogin()
            finish()
            return
        }

        if (sessao.statusAssinatura == "EXPIRADA_BLOQUEADA") {
            abrirTelaBloqueio(
                DadosCobrancaBloqueio(
                    sessao.pixQrCode,
                    sessao.pixCopiaECola,
                    sessao.valorMensal,
                    sessao.dataVencimento,
                    "Licença expirada em ${sessao.dataVencimento}. Efetue o pagamento via Pix para renovar o acesso."
                )
            )
            finish()
            return
        }

        carregarDadosSessao()
    }

    /**
     * Caches the header and banner views, then writes the static version and serial line once.
     */
    private fun inicializarViews() {
        tvNomeCliente = findViewById(R.id.tvNomeClienteHeader)
        tvStatusAssinatura = findViewById(R.id.tvStatusAssinaturaHeader)
        tvStatusConexao = findViewById(R.id.tvStatusConexao)
        indicadorStatus = findViewById(R.id.indicadorStatusOnline)
        tvRedeWifiAtual = findViewById(R.id.tvRedeWifiAtual)
        tvSerialLauncher = findViewById(R.id.tvSerialLauncher)

        bannerPeriodoTeste = findViewById(R.id.bannerPeriodoTeste)
        tvTituloBannerTeste = findViewById(R.id.tvTituloBannerTeste)
        tvSubtituloBannerTeste = findViewById(R.id.tvSubtituloBannerTeste)
        tvDiasRestantesBadge = findViewById(R.id.tvDiasRestantesBadge)

        val serial = IdentificadorHardwareHelper.obterNumeroSerial(this)
        val versao = IdentificadorHardwareHelper.obterVersaoApp(this)
        // Rendered as "<version> • Serial: <serial>" from the two hardware helper results.
        tvSerialLauncher?.text = "$versao • Serial: $serial"
    }

    /**
     * Chooses one of three header styles from the session: trial, near expiry, or active. A null
     * session leaves the header untouched, but the Wi-Fi name is still updated.
     */
    private fun carregarDadosSessao() {
        val sessao = GerenciadorSessaoHelper.obterSessao(this)
        if (sessao != null) {
            // The same block path as onCreate and onResume, so a broadcast that flips the status
            // also closes the launcher.
            if (sessao.statusAssinatura == "EXPIRADA_BLOQUEADA") {
                abrirTelaBloqueio(
                    DadosCobrancaBloqueio(
                        sessao.pixQrCode,
                        sessao.pixCopiaECola,
                        sessao.valorMensal,
                        sessao.dataVencimento,
                        "Licença expirada em ${sessao.dataVencimento}. Efetue o pagamento via Pix para renovar o acesso."
                    )
                )
                finish()
                return
            }

            tvNomeCliente?.text = "Olá, ${sessao.nomeCliente}"

            // Trial is checked first, so a trial session that also needs an expiry warning shows
            // the trial style and banner.
            if (sessao.emPeriodoTeste) {
                // Estilização em Laranja/Amber para licenças de teste
                tvStatusAssinatura?.setTextColor(ContextCompat.getColor(this, R.color.status_alerta))
                tvStatusAssinatura?.text = "🎁 LICENÇA GRÁTIS • Restam ${sessao.diasRestantes} dias (${sessao.dataVencimento})"

                // Only the trial branch shows the banner, and both other branches hide it. The
                // title view is fetched but never written here.
                bannerPeriodoTeste?.visibility = View.VISIBLE
                tvDiasRestantesBadge?.text = "${sessao.diasRestantes} DIAS RESTANTES"
                tvSubtituloBannerTeste?.text = "Aproveite canais e filmes 100% liberados. Expira em ${sessao.dataVencimento}. Abra 'Minha Conta' para assinar o plano oficial."
            } else if (sessao.precisaAvisoExpiracao) {
                // Aviso de expiração próxima
                tvStatusAssinatura?.setTextColor(ContextCompat.getColor(this, R.color.status_alerta))
                tvStatusAssinatura?.text = "Vence em ${sessao.diasRestantes} dias (${sessao.dataVencimento}) • Abra 'Minha Conta' para renovar via PIX"
                bannerPeriodoTeste?.visibility = View.GONE
            } else {
                tvStatusAssinatura?.setTextColor(ContextCompat.getColor(this, R.color.status_online))
                tvStatusAssinatura?.text = "Plano Ativo • Vencimento: ${sessao.dataVencimento}"
                bannerPeriodoTeste?.visibility = View.GONE
            }
        }

        // Runs outside the session check, so it updates even without a session.
        val redeAtual = GerenciadorWifiHelper.obterNomeRedeAtual(this)
        tvRedeWifiAtual?.text = redeAtual
    }

    /**
     * Wires the ten app cards. Each click resolves its app by id at click time, and a card whose
     * id is not in the default list does nothing when clicked.
     */
    private fun configurarBotoesApps() {
        val apps = GerenciadorAppsHelper.obterListaAplicativosPadrao()
        val mapApps = apps.associateBy { it.id }

        val cardUnitv = findViewById<View>(R.id.cardAppUnitv)
        val cardSlim = findViewById<View>(R.id.cardAppSlim)
        val cardApk1 = findViewById<View>(R.id.cardAppApk1)
        val cardApk2 = findViewById<View>(R.id.cardAppApk2)

        val cardIptv = findViewById<View>(R.id.cardAppIptv)
        val cardYoutube = findViewById<View>(R.id.cardAppYoutube)
        val cardNetflix = findViewById<View>(R.id.cardAppNetflix)
        val cardGloboplay = findViewById<View>(R.id.cardAppGloboplay)
        val cardSpotify = findViewById<View>(R.id.cardAppSpotify)
        val cardPlutoTv = findViewById<View>(R.id.cardAppPlutoTv)

        // Cards missing from the layout are null here, and aplicarEfeitoFocoTV accepts null.
        val allCards = listOf(
            cardUnitv, cardSlim, cardApk1, cardApk2,
            cardIptv, cardYoutube, cardNetflix, cardGloboplay, cardSpotify, cardPlutoTv
        )

        for (card in allCards) {
            aplicarEfeitoFocoTV(card)
        }

        // Clicks go through tentarAbrirAplicativo, which re-reads the session rather than trusting
        // the state at setup.
        cardUnitv?.setOnClickListener { mapApps["unitv"]?.let { tentarAbrirAplicativo(it) } }
        cardApk1?.setOnClickListener { mapApps["apk1"]?.let { tentarAbrirAplicativo(it) } }
        cardApk2?.setOnClickListener { mapApps["apk2"]?.let { tentarAbrirAplicativo(it) } }
        cardSlim?.setOnClickListener { mapApps["slim"]?.let { tentarAbrirAplicativo(it) } }

        cardIptv?.setOnClickListener { mapApps["iptv"]?.let { tentarAbrirAplicativo(it) } }
        cardYoutube?.setOnClickListener { mapApps["youtube"]?.let { tentarAbrirAplicativo(it) } }
        cardNetflix?.setOnClickListener { mapApps["netflix"]?.let { tentarAbrirAplicativo(it) } }
        cardGloboplay?.setOnClickListener { mapApps["globoplay"]?.let { tentarAbrirAplicativo(it) } }
        cardSpotify?.setOnClickListener { mapApps["spotify"]?.let { tentarAbrirAplicativo(it) } }
        cardPlutoTv?.setOnClickListener { mapApps["plutotv"]?.let { tentarAbrirAplicativo(it) } }

        // Gives the remote's D-pad a starting point. Without it, no card would have focus on first
        // display.
        cardUnitv?.requestFocus()
    }

    /**
     * Wires the four service cards. The last two sit behind DialogSenhaAdmin and run their action
     * only from its callback.
     */
    private fun configurarBotoesServicos() {
        val cardConta = findViewById<View>(R.id.cardMinhaContaPix)
        val cardWifi = findViewById<View>(R.id.cardConfigWifi)
        val cardConfig = findViewById<View>(R.id.cardConfigServidor)
        val cardSair = findViewById<View>(R.id.cardSairApp)

        val servicos = listOf(cardConta, cardWifi, cardConfig, cardSair)
        for (card in servicos) {
            aplicarEfeitoFocoTV(card)
        }

        cardConta?.setOnClickListener {
            // With no session the click is ignored.
            val sessao = GerenciadorSessaoHelper.obterSessao(this)
            if (sessao != null) {
                MinhaContaDialog(this, sessao).show()
            }
        }

        cardWifi?.setOnClickListener {
            GerenciadorWifiHelper.abrirConfiguracaoRedeInterna(this)
        }

        // 🔒 Acesso aos ajustes do sistema protegido por senha de administrador
        cardConfig?.setOnClickListener {
            // The settings dialog receives two callbacks: one restarts monitoring and one logs
            // out.
            DialogSenhaAdmin(this) {
                DialogAjustesSistema(
                    this,
                    { reiniciarServicoMonitoramento() },
                    {
                        // abrirTelaLogin also finishes this activity.
                        GerenciadorSessaoHelper.encerrarSessao(this)
                        abrirTelaLogin()
                    }
                ).show()
            }.show()
        }

        // 🔒 Acesso às configurações do Android protegido por senha de administrador
        cardSair?.setOnClickListener {
            // Opens the Android settings screen. If that fails, it falls back to the internal
            // network screen, and if that also throws, it shows a toast.
            DialogSenhaAdmin(this) {
                try {
                    val intent = Intent(android.provider.Settings.ACTION_SETTINGS)
                    // NEW_TASK lets the settings screen start in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: Exception) {
                    try {
                        GerenciadorWifiHelper.abrirConfiguracaoRedeInterna(this)
                    } catch (ex: Exception) {
                        Toast.makeText(this, "Não foi possível abrir as configurações do Android.", Toast.LENGTH_SHORT).show()
                    }
                }
            }.show()
        }
    }

    /**
     * Gives a focused card a 1.08 scale and a 16 translationZ lift over 150 ms, and reverses both
     * on blur. Turning off focus in touch mode means a tap clicks at once instead of first taking
     * focus.
     */
    private fun aplicarEfeitoFocoTV(view: View?) {
        view?.isFocusableInTouchMode = false
        view?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.08f).scaleY(1.08f).translationZ(16f).setDuration(150).start()
            } else {
                v.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(150).start()
            }
        }
    }

    /**
     * CLEAR_TOP with NEW_TASK puts login at the top of a task and removes activities above it, and
     * this activity finishes itself. Callers that also call finish() just repeat the request.
     */
    fun abrirTelaLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * From API 26 the service must be started as a foreground service. The platform then expects
     * it to call startForeground promptly.
     */
    private fun iniciarServicoMonitoramento() {
        val serviceIntent = Intent(this, MonitoramentoForegroundService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    /**
     * Para e inicia novamente o serviço de monitoramento em background.
     */
    fun reiniciarServicoMonitoramento() {
        // Stopping first makes the next start a fresh instance of the service.
        val serviceIntent = Intent(this, MonitoramentoForegroundService::class.java)
        stopService(serviceIntent)
        iniciarServicoMonitoramento()
    }

    /**
     * Listens only for the service's two actions. RECEIVER_NOT_EXPORTED keeps other apps from
     * delivering broadcasts to it.
     */
    private fun registrarReceiverStatus() {
        val filtro = IntentFilter().apply {
            addAction(MonitoramentoForegroundService.ACAO_STATUS_CONEXAO)
            addAction(MonitoramentoForegroundService.ACAO_DADOS_ATUALIZADOS)
        }
        // ContextCompat chooses the right registration call for the running API level.
        ContextCompat.registerReceiver(this, receiverStatus, filtro, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Posts the update to the UI thread, so it can be called from any thread.
     */
    private fun atualizarIndicadorConexao(estaOnline: Boolean) {
        runOnUiThread {
            if (estaOnline) {
                indicadorStatus?.setBackgroundColor(ContextCompat.getColor(this, R.color.status_online))
                tvStatusConexao?.text = getString(R.string.status_conectado)
                tvStatusConexao?.setTextColor(ContextCompat.getColor(this, R.color.status_online))
            } else {
                indicadorStatus?.setBackgroundColor(ContextCompat.getColor(this, R.color.status_offline))
                tvStatusConexao?.text = getString(R.string.status_desconectado)
                tvStatusConexao?.setTextColor(ContextCompat.getColor(this, R.color.status_offline))
            }
        }
    }

    /**
     * Left empty so the back gesture never leaves the launcher.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 🔒 Totalmente bloqueado em Kiosk Mode!
    }

    /**
     * Consuming KEYCODE_BACK here also covers the remote's back key. Every other key follows the
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Intercepta o botão Back do controle remoto
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true // Consome o evento
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Re-reads the session at click time, so a status change after the screen was drawn is still
     * enforced.
     */
    private fun tentarAbrirAplicativo(app: AplicativoItem) {
        val sessao = GerenciadorSessaoHelper.obterSessao(this)
        
        // A missing session is treated like an expired one here and goes to the block screen, not
        // to login.
        if (sessao == null || sessao.statusAssinatura == "EXPIRADA_BLOQUEADA" || sessao.statusAssinatura == "PENDENTE_AUTENTICACAO") {
            Toast.makeText(this, "Acesso bloqueado por falta de pagamento.", Toast.LENGTH_LONG).show()
            
            // When there is no session, these defaults are used: empty Pix strings, 0.0 as the
            // amount, and "--/--/----" as the due date.
            val pixQrCode = sessao?.pixQrCode ?: ""
            val pixCopiaECola = sessao?.pixCopiaECola ?: ""
            val valorMensal = sessao?.valorMensal ?: 0.0
            val vencimento = sessao?.dataVencimento ?: "--/--/----"
            
            val dados = DadosCobrancaBloqueio(
                pixQrCode,
                pixCopiaECola,
                valorMensal,
                vencimento,
                "Licença expirada. Efetue o pagamento via Pix para renovar o acesso."
            )
            // This path does not finish the launcher, unlike the session checks in onCreate,
            // onResume and carregarDadosSessao.
            abrirTelaBloqueio(dados)
        } else {
            // Launching is left entirely to the helper.
            GerenciadorAppsHelper.abrirAplicativo(this, app)
        }
    }

    /**
     * Passes the billing data as an extra under the key defined by BloqueioOverlayActivity. It
     * does not finish this activity, so each caller decides whether to call finish() afterwards.
     */
    private fun abrirTelaBloqueio(cobranca: DadosCobrancaBloqueio) {
        val intent = Intent(this, BloqueioOverlayActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(BloqueioOverlayActivity.EXTRA_DADOS_COBRANCA, cobranca)
        startActivity(intent)
    }

    /**
     * onCreate can return before registrarReceiverStatus runs. unregisterReceiver throws for a
     * receiver that was never registered, so the call is wrapped.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(receiverStatus)
        } catch (e: Exception) {
            // Receiver pode já não estar registrado
        }
    }
}
