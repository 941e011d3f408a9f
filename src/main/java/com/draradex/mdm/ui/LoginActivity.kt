/*
 * Login and activation screen for a kiosk TV device. On create, a stored session whose status is
 * ATIVA or AVISO_EXPIRACAO sends the device straight to LauncherActivity; otherwise the screen
 * offers activation by key code or by user and password. While in the foreground, a coroutine
 * polls the server every 10 seconds, colours the server button with the result and sends a
 * hardware ping whose reply may recover a linked session. Whether it comes from that recovery or
 * from a manual login, a session is stored with the server time reference and leads to the
 * launcher, or to the billing block screen when its status is EXPIRADA_BLOQUEADA. The flag
 * autenticacaoEmAndamento keeps the manual path and the polling loop from both starting a session.
 */
package com.draradex.mdm.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.draradex.mdm.R
import com.draradex.mdm.dominio.modelo.DadosCobrancaBloqueio
import com.draradex.mdm.dominio.modelo.SessaoUsuario
import com.draradex.mdm.rede.ClienteHttpAutenticacao
import com.draradex.mdm.rede.ClienteHttpHeartbeat
import com.draradex.mdm.servicos.MonitoramentoForegroundService
import com.draradex.mdm.utilitarios.AtualizadorOtaHelper
import com.draradex.mdm.utilitarios.AutoConfiguracaoSistemaHelper
import com.draradex.mdm.utilitarios.ConfiguracaoServidorHelper
import com.draradex.mdm.utilitarios.GerenciadorKioskHelper
import com.draradex.mdm.utilitarios.GerenciadorSessaoHelper
import com.draradex.mdm.utilitarios.GerenciadorWifiHelper
import com.draradex.mdm.utilitarios.IdentificadorHardwareHelper
import com.draradex.mdm.utilitarios.RecuperacaoSessaoVinculada
import com.draradex.mdm.utilitarios.ReferenciaTempoServidor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    // Componentes do Layout
    private var btnTabChave: Button? = null
    private var btnTabUsuario: Button? = null
    private var containerModoChave: LinearLayout? = null
    private var containerModoUsuario: LinearLayout? = null

    private var etCodigoChave: EditText? = null
    private var btnAtivarPorChave: Button? = null

    private var etUsuarioLogin: EditText? = null
    private var etSenhaLogin: EditText? = null
    private var btnEntrarPorUsuario: Button? = null

    private var btnWifi: Button? = null
    private var btnConfigServidor: Button? = null
    private var tvSerial: TextView? = null

    /**
     * Set to true when a manual authentication starts and reset only on failure. After a success
     * it stays true, so the polling loop never recovers a second session on top of the manual one.
     */
    private var autenticacaoEmAndamento = false

    /**
     * Handle to the single polling loop. It is cancelled before every relaunch and in onPause, so
     * at most one loop runs at a time.
     */
    private var verificacaoServidor: Job? = null
    /**
     * Main-thread scope holding the startup update check and the polling loop. SupervisorJob keeps
     * one failing child from cancelling the other, and onDestroy cancels the whole scope.
     */
    private val escopoStatusServidor = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // =====================================================================
        // VERIFICAÇÃO ANTIFALHAS: HOME / AVISO TRIAL / BLOQUEIO (Se já houver sessão ATIVA)
        // =====================================================================
        val sessaoSalva = GerenciadorSessaoHelper.obterSessao(this)
        // With no stored session, or with any other status such as EXPIRADA_BLOQUEADA, control
        // falls through and the login layout is shown.
        if (sessaoSalva != null) {
            // REGRA VISUAL: Apenas restaura o Launcher se a assinatura for operacional (ATIVA ou AVISO de cobrança).
            val statusOperacional = setOf("ATIVA", "AVISO_EXPIRACAO")
            if (statusOperacional.contains(sessaoSalva.statusAssinatura)) {
                // Assinatura válida: reconexão direta ao Launcher IPTV.
                abrirLauncherHome()
                finish()
                // Returning here skips layout inflation, so every view field stays null.
                // iniciarVerificacaoServidor relies on that and does not poll.
                return
            }
        }

        setContentView(R.layout.activity_login)
        GerenciadorKioskHelper.ativarModoImersivo(this)

        // Auto-configuração das permissões de fábrica
        AutoConfiguracaoSistemaHelper.autoAtivarPermissoesDeFabrica(this)

        // Must run before configurarAbas and configurarBotoes, which only touch views through the
        // fields filled here.
        inicializarViews()
        configurarAbas()
        configurarBotoes()

        // Verifica atualização do APK na inicialização em background
        verificarAtualizacaoInicial()
    }

    /**
     * One-shot update check on the IO dispatcher. If the server reports a higher version code than
     * the installed one, it starts the OTA download and install.
     */
    private fun verificarAtualizacaoInicial() {
        val urlBase = ConfiguracaoServidorHelper.obterUrlServidor(this)
        // No escopo da tela, cancelado em onDestroy: a verificação não segura uma Activity já destruída
        escopoStatusServidor.launch(Dispatchers.IO) {
            val infoVersao = ClienteHttpHeartbeat.consultarVersaoMaisRecente(urlBase)
            if (infoVersao != null) {
                // Installed version code. On API 28+ longVersionCode is truncated to Int. Any
                // failure falls back to 1, so then any server version above 1 triggers the update.
                val versaoInstalada = try {
                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pInfo.longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION")
                        pInfo.versionCode
                    }
                } catch (e: Exception) {
                    1
                }

                // Strict comparison: with server 12 and installed 11 the OTA starts; at 11 against
                // 11 nothing happens.
                if (infoVersao.versaoMaisRecente > versaoInstalada) {
                    Log.i("LoginActivity", "⚡ Nova versão disponível no servidor (${infoVersao.versaoMaisRecente} > $versaoInstalada). Disparando OTA...")
                    // Called from the IO coroutine, not the main thread.
                    AtualizadorOtaHelper.baixarEInstalarAutomatico(this@LoginActivity, infoVersao.urlDownloadApk, infoVersao.versaoMaisRecente)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        GerenciadorKioskHelper.ativarModoImersivo(this)

        // (Re)inicia a varredura do servidor em background. Assim que a sessão vinculada
        // for recuperada, a TV segue direto para a LauncherActivity (ou para o bloqueio).
        iniciarVerificacaoServidor()
    }

    override fun onPause() {
        // Pausa o ciclo de verificação quando a tela sai de primeiro plano (backgrounding).
        verificacaoServidor?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        // Cancels the update check and the polling loop. The coroutine launched in
        // executarAutenticacao uses its own scope and is not covered.
        escopoStatusServidor.cancel()
        super.onDestroy()
    }

    /**
     * Varredura contínua do servidor enquanto a tela de login está ativa.
     *
     * A cada 10s consulta a versão do servidor (o resultado colore o botão de status) e, havendo
     * resposta, envia um ping com os dados de hardware. Se a sessão vinculada for recuperada,
     * segue o fluxo padrão de sessão. Enquanto não houver recuperação, o status do servidor segue atualizando.
     */
    private fun iniciarVerificacaoServidor() {
        // Null only when onCreate returned early without inflating the layout, so no polling is
        // started then.
        if (btnConfigServidor == null) return
        // The settings dialog also calls this method, so the old loop is cancelled first to avoid
        // two loops painting the same button.
        verificacaoServidor?.cancel()
        pintarStatusServidor(null) // cinza "Verificando…" imediato
        verificacaoServidor = escopoStatusServidor.launch {
            while (isActive) {
                // The URL is read again on each pass, so a server changed in the settings dialog
                // is used on the next iteration.
                val urlBase = ConfiguracaoServidorHelper.obterUrlServidor(this@LoginActivity)
                val statusServidor = ClienteHttpHeartbeat.consultarVersaoMaisRecente(urlBase)
                // Conexão considerada OK somente quando a resposta traz uma versão válida
                val conexaoOk = statusServidor != null && statusServidor.versaoMaisRecente > 0
                pintarStatusServidor(conexaoOk)

                if (statusServidor != null && !autenticacaoEmAndamento) {
                    val infoHardware = IdentificadorHardwareHelper.obterInformacoesCompletas(this@LoginActivity)
                    val heartbeat = ClienteHttpHeartbeat.enviarPing(urlBase, infoHardware)
                    // A null heartbeat gives null here without calling recuperar.
                    val sessaoRecuperada = heartbeat?.let { RecuperacaoSessaoVinculada.recuperar(it) }
                    // Checked again after the ping, so a manual login started while the ping was
                    // under way takes precedence over the recovered session.
                    if (sessaoRecuperada != null && !autenticacaoEmAndamento) {
                        iniciarSessaoRecuperada(sessaoRecuperada)
                        // Ends the loop for good; after a recovery no further polling is done.
                        return@launch
                    }
                }
                // Cancellable suspension: when onPause cancels the job, the loop usually stops
                // here.
                delay(10_000)
            }
        }
    }

    /** Recuperação automática: a TV está identificada no servidor — segue o fluxo padrão de sessão. */
    private suspend fun iniciarSessaoRecuperada(sessao: SessaoUsuario) {
        // Registra a referência de horário do servidor e o vencimento da licença.
        ReferenciaTempoServidor.registrar(
            this@LoginActivity, sessao.horarioServidorMs, sessao.vencimentoLicencaMs
        )
        // Same steps, in the same order, as the success branch of executarAutenticacao: time
        // reference, saved session, dedicated-device lockdown. This path additionally starts the
        // monitoring service.
        GerenciadorSessaoHelper.salvarSessao(this@LoginActivity, sessao)
        GerenciadorKioskHelper.blindarDedicatedDevice(this@LoginActivity)
        val serviceIntent = Intent(this@LoginActivity, MonitoramentoForegroundService::class.java)
        // From API 26 the service is started with startForegroundService; earlier versions use
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }

        if (sessao.statusAssinatura == "EXPIRADA_BLOQUEADA") {
            abrirTelaBloqueio(
                DadosCobrancaBloqueio(
                    qrCodePix = sessao.pixQrCode,
                    copiaEColaPix = sessao.pixCopiaECola,
                    valor = sessao.valorMensal,
                    dataVencimento = sessao.dataVencimento,
                    motivo = "Licença expirada. Efetue o pagamento via Pix para renovar o acesso."
                )
            )
            // The block screen path finishes here. The other branch needs no finish because
            // abrirLauncherHome already calls it.
            finish()
        } else {
            abrirLauncherHome()
        }
    }

    /** Pinta o botão "Conexão Servidor": verde online / vermelho offline / cinza verificando. */
    private fun pintarStatusServidor(online: Boolean?) {
        // Tri-state: true is green "Servidor online", false is red "Servidor offline", and null is
        // grey "Verificando…", used when each loop starts.
        val botao = btnConfigServidor ?: return
        val corHex = when (online) {
            true -> "#15803D"   // verde
            false -> "#B91C1C"  // vermelho
            null -> "#475569"   // cinza
        }
        val corFundo = Color.parseColor(corHex)
        // Clears any theme tint so the tint list does not recolour the drawables set below.
        botao.backgroundTintList = null
        // StateListDrawable uses the first state that matches. Focused and pressed both get the
        // highlighted border, and the empty state array must come last because it matches
        // everything.
        botao.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), criarFundoBotao(corFundo, focado = true))
            addState(intArrayOf(android.R.attr.state_pressed), criarFundoBotao(corFundo, focado = true))
            addState(intArrayOf(), criarFundoBotao(corFundo, focado = false))
        }
        botao.text = when (online) {
            true -> "Servidor online"
            false -> "Servidor offline"
            null -> "Verificando…"
        }
        // Keeps the spoken description in step with the visible status text.
        botao.contentDescription = botao.text
    }

    /**
     * Sizes are given in dp and scaled by density. At density 2.0 the corner radius is 16 px and
     * the stroke is 6 px when focused, 2 px otherwise.
     */
    private fun criarFundoBotao(corFundo: Int, focado: Boolean): GradientDrawable {
        val density = resources.displayMetrics.density
        return GradientDrawable().apply {
            setColor(corFundo)
            cornerRadius = 8f * density
            // The unfocused stroke uses the fill colour, so the border is invisible but the button
            // keeps the same outline geometry in both states.
            setStroke(((if (focado) 3 else 1) * density).toInt(), if (focado) Color.WHITE else corFundo)
        }
    }

    private fun inicializarViews() {
        btnTabChave = findViewById(R.id.btnTabChave)
        btnTabUsuario = findViewById(R.id.btnTabUsuario)
        containerModoChave = findViewById(R.id.containerModoChave)
        containerModoUsuario = findViewById(R.id.containerModoUsuario)

        etCodigoChave = findViewById(R.id.etCodigoChave)
        btnAtivarPorChave = findViewById(R.id.btnAtivarPorChave)

        etUsuarioLogin = findViewById(R.id.etUsuarioLogin)
        etSenhaLogin = findViewById(R.id.etSenhaLogin)
        btnEntrarPorUsuario = findViewById(R.id.btnEntrarPorUsuario)

        btnWifi = findViewById(R.id.btnLoginWifi)
        btnConfigServidor = findViewById(R.id.btnLoginConfigServidor)
        tvSerial = findViewById(R.id.tvSerialLogin)

        // Serial Fixo inferior (Com prefixo da versão e do app)
        val serial = IdentificadorHardwareHelper.obterNumeroSerial(this)
        val versao = IdentificadorHardwareHelper.obterVersaoApp(this)
        // For example, "1.4 • Serial: ABC123", built from whatever the two helpers return.
        tvSerial?.text = "$versao • Serial: $serial"

        // Configurar efeitos de foco visuais para todos os elementos
        aplicarEfeitoFocoControle(
            btnWifi, btnConfigServidor, btnTabChave, btnTabUsuario,
            etCodigoChave, btnAtivarPorChave, etUsuarioLogin, etSenhaLogin, btnEntrarPorUsuario
        )

        // Foco inicial automático no campo do Código da Chave ao abrir o app
        etCodigoChave?.requestFocus()
    }

    /**
     * Null entries are skipped by the safe call. Focus grows a view by 5% over 120 ms and raises
     * its elevation; losing focus reverses both.
     */
    private fun aplicarEfeitoFocoControle(vararg views: View?) {
        for (view in views) {
            view?.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(120).start()
                    v.elevation = 12f
                } else {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                    v.elevation = 0f
                }
            }
        }
    }

    private fun configurarAbas() {
        // Starts in step with the layout, where the key-code tab is the one shown.
        btnTabChave?.isSelected = true
        btnTabUsuario?.isSelected = false

        btnTabChave?.setOnClickListener {
            exibirAbaChave()
        }

        btnTabUsuario?.setOnClickListener {
            exibirAbaUsuario()
        }
    }

    private fun exibirAbaChave() {
        containerModoChave?.visibility = View.VISIBLE
        // GONE, unlike INVISIBLE, also removes the hidden tab's fields from D-pad focus
        // navigation.
        containerModoUsuario?.visibility = View.GONE

        btnTabChave?.isSelected = true
        btnTabUsuario?.isSelected = false

        // Atualiza cores das abas
        btnTabChave?.setTextColor(ContextCompat.getColor(this, R.color.texto_principal))
        btnTabUsuario?.setTextColor(ContextCompat.getColor(this, R.color.texto_principal))

        // IMPORTANTE: Seta o foco inicial no código da chave para navegação fluida pelo controle da TV
        etCodigoChave?.requestFocus()
    }

    private fun exibirAbaUsuario() {
        containerModoChave?.visibility = View.GONE
        containerModoUsuario?.visibility = View.VISIBLE

        btnTabChave?.isSelected = false
        btnTabUsuario?.isSelected = true

        btnTabChave?.setTextColor(ContextCompat.getColor(this, R.color.texto_principal))
        btnTabUsuario?.setTextColor(ContextCompat.getColor(this, R.color.texto_principal))

        // Moves D-pad focus into the newly shown user tab.
        etUsuarioLogin?.requestFocus()
    }

    private fun configurarBotoes() {
        // 1. Validação e Ativação por Código
        btnAtivarPorChave?.setOnClickListener {
            // A missing view or missing text becomes an empty string, so the blank check covers
            // both cases.
            val codigo = etCodigoChave?.text?.toString()?.trim() ?: ""
            if (codigo.isBlank()) {
                Toast.makeText(this, "Por favor, digite o Código da Chave de Ativação.", Toast.LENGTH_LONG).show()
                etCodigoChave?.requestFocus()
                return@setOnClickListener
            }
            // A null password is what tells executarAutenticacao, and the server call, that this
            // is a key-code activation.
            executarAutenticacao(usuarioOuCodigo = codigo, senha = null, btnOrigem = btnAtivarPorChave)
        }

        // 2. Validação e Login Corporativo por Usuário/Senha
        btnEntrarPorUsuario?.setOnClickListener {
            val usuario = etUsuarioLogin?.text?.toString()?.trim() ?: ""
            val senha = etSenhaLogin?.text?.toString()?.trim() ?: ""

            // Both fields are required after trimming. Focus goes to the username if it is blank,
            // otherwise to the password.
            if (usuario.isBlank() || senha.isBlank()) {
                Toast.makeText(this, "Por favor, informe seu Usuário e Senha.", Toast.LENGTH_LONG).show()
                if (usuario.isBlank()) etUsuarioLogin?.requestFocus() else etSenhaLogin?.requestFocus()
                return@setOnClickListener
            }
            executarAutenticacao(usuarioOuCodigo = usuario, senha = senha, btnOrigem = btnEntrarPorUsuario)
        }

        // 3. Efeito de foco para todos os elementos da tela
        val todosElementos = listOf<TextView?>(
            btnTabChave, btnTabUsuario,
            btnAtivarPorChave, btnEntrarPorUsuario,
            btnWifi, btnConfigServidor,
            etCodigoChave, etUsuarioLogin, etSenhaLogin
        )
        // Each view gets a 5% scale and a 12 translationZ on focus, animated over 150 ms.
        todosElementos.forEach { view -> aplicarEfeitoFocoTV(view) }

        // Botões de Rede Wifi e Servidor
        btnWifi?.setOnClickListener {
            GerenciadorWifiHelper.abrirConfiguracaoRedeInterna(this)
        }

        btnConfigServidor?.setOnClickListener {
            // The admin password dialog guards the settings dialog. Its save callback restarts the
            // monitoring service with stop then start, so the service picks up the new
            // configuration.
            DialogSenhaAdmin(this, {
                DialogAjustesSistema(this, { novoConf ->
                    // Reinicia o serviço de monitoramento
                    try {
                        val serviceIntent = Intent(this, MonitoramentoForegroundService::class.java)
                        stopService(serviceIntent)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(serviceIntent)
                        } else {
                            startService(serviceIntent)
                        }
                    } catch (e: Exception) { }
                    verificarAtualizacaoInicial()
                    // Starts a new loop against the saved URL, beginning with the grey state.
                    iniciarVerificacaoServidor() // atualiza o status (cor) do botão com o servidor novo
                }, { }).show()
            }).show()
        }
    }

    private fun aplicarEfeitoFocoTV(view: View?) {
        view?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).translationZ(12f).setDuration(150).start()
            } else {
                v.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(150).start()
            }
        }
    }

    private fun executarAutenticacao(usuarioOuCodigo: String, senha: String?, btnOrigem: Button?) {
        // Ignores repeated clicks while a request is in flight. The same flag also makes the
        // polling loop skip its ping.
        if (autenticacaoEmAndamento) return
        autenticacaoEmAndamento = true

        // Kept so the button label can be restored once the request finishes, whatever the
        // outcome.
        val textoOriginalBtn = btnOrigem?.text
        btnOrigem?.isEnabled = false
        btnOrigem?.text = "Validando ativação..."

        val urlBase = ConfiguracaoServidorHelper.obterUrlServidor(this)
        val serialHardware = IdentificadorHardwareHelper.obterNumeroSerial(this)

        // Runs on the main thread so the button and toasts can be updated directly. The scope is
        // not tied to this Activity's lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            val resultado = ClienteHttpAutenticacao.autenticar(urlBase, usuarioOuCodigo, senha, serialHardware)

            // The button is restored before the Result is inspected, so it is usable again on
            // either outcome.
            btnOrigem?.isEnabled = true
            btnOrigem?.text = textoOriginalBtn

            resultado.onSuccess { sessao ->
                // Registra a referência de horário do servidor e o vencimento da licença.
                ReferenciaTempoServidor.registrar(
                    this@LoginActivity, sessao.horarioServidorMs, sessao.vencimentoLicencaMs
                )

                // Salva a sessão de autenticação de forma persistente e local
                GerenciadorSessaoHelper.salvarSessao(this@LoginActivity, sessao)

                // IMPORTANTE: Blinda o aplicativo como dispositivo dedicado
                GerenciadorKioskHelper.blindarDedicatedDevice(this@LoginActivity)

                // A successful login can still return a blocked licence. The block screen then
                // receives the Pix billing data, and this message includes the due date.
                if (sessao.statusAssinatura == "EXPIRADA_BLOQUEADA") {
                    Toast.makeText(this@LoginActivity, "Ativado, porém a licença está expirada.", Toast.LENGTH_LONG).show()
                    
                    val cobranca = DadosCobrancaBloqueio(
                        qrCodePix = sessao.pixQrCode,
                        copiaEColaPix = sessao.pixCopiaECola,
                        valor = sessao.valorMensal,
                        dataVencimento = sessao.dataVencimento,
                        motivo = "Licença expirada em ${sessao.dataVencimento}. Efetue o pagamento via Pix para renovar o acesso."
                    )
                    abrirTelaBloqueio(cobranca)
                    // The Activity is closed after the block screen opens, so the login screen
                    // does not stay underneath it.
                    finish()
                } else {
                    Toast.makeText(this@LoginActivity, "TV Box ativada com sucesso! Ponto liberado.", Toast.LENGTH_SHORT).show()
                    abrirLauncherHome()
                }
            }

            // Resetting the flag allows another attempt and lets the polling loop ping again.
            resultado.onFailure { erro ->
                autenticacaoEmAndamento = false
                Toast.makeText(this@LoginActivity, "Erro na ativação: ${erro.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }



    private fun abrirTelaBloqueio(cobranca: DadosCobrancaBloqueio) {
        val intent = Intent(this, BloqueioOverlayActivity::class.java).apply {
            // NEW_TASK together with CLEAR_TOP reuses an existing block screen instance and clears
            // activities above it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(BloqueioOverlayActivity.EXTRA_DADOS_COBRANCA, cobranca)
        }
        startActivity(intent)
    }

    /**
     * Finishes this Activity itself, so callers do not need to call finish after it.
     */
    private fun abrirLauncherHome() {
        val intent = Intent(this, LauncherActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
        finish()
    }

    // Bloqueia os botões físicos.
    override fun onBackPressed() {
        // Não sai do app! Mantém travado na tela de Login.
    }

    /**
     * The Back key is consumed here as well as in onBackPressed. Every other key follows the
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true // Consome e previne o fechamento da activity por botões do controle
        }
        return super.onKeyDown(keyCode, event)
    }
}
