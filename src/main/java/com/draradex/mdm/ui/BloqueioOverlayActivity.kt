/*
 * Shows a kiosk-mode lock screen with Pix billing data (amount, due date, copy-and-paste code and
 * QR Code) and offers three ways out: an unlock broadcast, a successful payment check, or
 * switching account. onCreate keeps the screen on, enters immersive and lock task mode, binds
 * views, registers the unlock receiver and then loads billing data from the launching Intent,
 * while onNewIntent reloads it in place. One main-thread coroutine scope runs both the payment
 * check and the PagamentoPixTela cycle and is cancelled in onDestroy. Back and Home key events are
 * consumed so the screen is left only through those paths.
 */
package com.draradex.mdm.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.draradex.mdm.R
import com.draradex.mdm.dominio.modelo.DadosCobrancaBloqueio
import com.draradex.mdm.dominio.modelo.SessaoUsuario
import com.draradex.mdm.rede.ClienteHttpHeartbeat
import com.draradex.mdm.utilitarios.ConfiguracaoServidorHelper
import com.draradex.mdm.utilitarios.GeradorQrCodePixHelper
import com.draradex.mdm.utilitarios.GerenciadorKioskHelper
import com.draradex.mdm.utilitarios.GerenciadorSessaoHelper
import com.draradex.mdm.utilitarios.IdentificadorHardwareHelper
import com.draradex.mdm.utilitarios.ReferenciaTempoServidor

import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Tela de bloqueio exibida quando o dispositivo está sem licença ativa.
 *
 * Ao receber uma nova Intent com EXTRA_DADOS_COBRANCA, encerra o ciclo Pix
 * anterior e atualiza o conteúdo desta mesma tela.
 *
 * FLAG_KEEP_SCREEN_ON mantém a tela ligada enquanto o bloqueio estiver
 * ativo.
 *
 * Exibe o valor, o vencimento, o Pix copia e cola e o QR Code.
 */
class BloqueioOverlayActivity : AppCompatActivity() {

    companion object {
        /**
         * Action handled by receiverDesbloqueio; the receiver is registered as not exported, so
         * broadcasts from other apps are not delivered.
         */
        const val ACAO_DESBLOQUEAR             = "com.draradex.mdm.ACAO_DESBLOQUEAR"
        /**
         * Key of a Serializable DadosCobrancaBloqueio extra; when it is absent or of another type,
         * carregarDadosCobranca does nothing.
         */
        const val EXTRA_DADOS_COBRANCA         = "extra_dados_cobranca"
    }

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others, and the
     * Main dispatcher lets coroutines update views directly.
     */
    private val pagamentoScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Current Pix cycle; each new billing Intent closes it and replaces it with a fresh one.
     */
    private var pagamentoTela: PagamentoPixTela? = null

    // ── Views ─────────────────────────────────────────────────────────────────────
    private var imgQrCode:     ImageView? = null
    private var tvValor:       TextView?  = null
    private var tvVencimento:  TextView?  = null
    private var tvCopiaCola:   TextView?  = null
    private var tvMotivo:      TextView?  = null

    // ── BroadcastReceiver: recebe ACAO_DESBLOQUEAR ────────────────────────────────
    // Ao receber o broadcast, encerra o lock task e fecha esta activity.
    private val receiverDesbloqueio = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACAO_DESBLOQUEAR) {
                // Lock task is stopped before finish() so the device is not left pinned to a
                // closed screen.
                GerenciadorKioskHelper.pararLockTask(this@BloqueioOverlayActivity)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bloqueio_overlay)

        // Mantém a tela ligada enquanto o bloqueio estiver ativo.
        // Removido naturalmente quando finish() é chamado.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Immersive mode is applied here and again in onWindowFocusChanged each time the window
        // regains focus.
        GerenciadorKioskHelper.ativarModoImersivo(this)
        GerenciadorKioskHelper.aplicarLockTaskSePermitido(this)

        // Views must be bound before carregarDadosCobranca, which dereferences imgQrCode,
        // tvCopiaCola and tvValor with !! and would throw if they were still null.
        inicializarViews()
        registrarReceiverDesbloqueio()
        carregarDadosCobranca(intent)
    }

    /**
     * Nova Intent com dados de cobrança chegou enquanto a activity já está aberta.
     * Atualiza o conteúdo da tela atual.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored Intent so later reads of intent return the newest billing data, not
        // the one from onCreate.
        setIntent(intent)
        carregarDadosCobranca(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) GerenciadorKioskHelper.ativarModoImersivo(this)
    }

    // ── Configuração ──────────────────────────────────────────────────────────────

    private fun inicializarViews() {
        imgQrCode    = findViewById(R.id.imgQrCodePix)
        tvValor      = findViewById(R.id.tvValorFatura)
        tvVencimento = findViewById(R.id.tvDataVencimento)
        tvCopiaCola  = findViewById(R.id.tvChaveCopiaCola)
        tvMotivo     = findViewById(R.id.tvMotivoBloqueio)

        val btnVerificar = findViewById<Button>(R.id.btnVerificarPagamentoPix)
        val btnTrocar    = findViewById<Button>(R.id.btnTrocarContaBloqueio)

        // [TV] Scale + elevation no foco: botão recebe destaque sem alterar layout
        listOf(btnVerificar, btnTrocar).forEach { btn ->
            btn?.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // Focused buttons grow to 105% over 120 ms with elevation 12; losing focus
                    // reverses both, so neighbouring views are not moved.
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(120).start()
                    v.elevation = 12f
                } else {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                    v.elevation = 0f
                }
            }
        }

        // The button is disabled while the ping runs so repeated presses cannot start parallel
        // checks; it is re-enabled after the response, whatever the outcome.
        btnVerificar?.setOnClickListener { btn ->
            btn.isEnabled = false
            (btn as? Button)?.text = "Verificando..."
            // Server URL and hardware info are read on the main thread before launching; only
            // enviarPing runs inside the coroutine.
            val urlBase = ConfiguracaoServidorHelper.obterUrlServidor(this)
            val info = IdentificadorHardwareHelper.obterInformacoesCompletas(this)
            pagamentoScope.launch {
                val resposta = ClienteHttpHeartbeat.enviarPing(urlBase, info)

                btn.isEnabled = true
                (btn as? Button)?.text = "Já Paguei / Verificar"

                // Unlocks only if there is a response, it does not ask to block, and the status is
                // neither blocking value; for example, precisaBloquear false with status
                // PENDENTE_AUTENTICACAO still shows the not-confirmed toast, as does a null
                // response.
                if (resposta != null && !resposta.precisaBloquear
                    && resposta.statusLicenca != "EXPIRADA_BLOQUEADA"
                    && resposta.statusLicenca != "PENDENTE_AUTENTICACAO") {
                    // Pagamento confirmado — atualiza sessão e reinicia LauncherActivity
                    val sessaoAtualizada = SessaoUsuario(
                        clienteId               = resposta.cliente?.id ?: "",
                        nomeCliente             = resposta.cliente?.nome ?: "Cliente TV Master",
                        planoNome               = resposta.planoNome,
                        valorMensal             = resposta.valorMensal,
                        dataVencimento          = resposta.dataVencimento,
                        statusAssinatura        = resposta.statusLicenca,
                        precisaAvisoExpiracao   = resposta.precisaAvisoExpiracao,
                        diasRestantes           = resposta.diasRestantes,
                        pixQrCode               = resposta.pix?.qrCode ?: "",
                        pixCopiaECola           = resposta.pix?.copiaECola ?: "",
                        horarioServidorMs       = resposta.horarioServidorMs,
                        vencimentoLicencaMs     = resposta.vencimentoLicencaMs
                    )
                    // Registra a referência de horário do servidor, como o login e o serviço fazem.
                    ReferenciaTempoServidor.registrar(
                        this@BloqueioOverlayActivity, resposta.horarioServidorMs, resposta.vencimentoLicencaMs
                    )
                    // Missing client data is saved as an empty id and a default name, so the
                    // session is always written once payment is confirmed.
                    GerenciadorSessaoHelper.salvarSessao(this@BloqueioOverlayActivity, sessaoAtualizada)

                    Toast.makeText(
                        this@BloqueioOverlayActivity,
                        "Pagamento confirmado! Licença renovada até ${resposta.dataVencimento}",
                        Toast.LENGTH_LONG
                    ).show()

                    // Lock task ends before LauncherActivity starts with NEW_TASK and CLEAR_TOP,
                    // and this screen then finishes.
                    GerenciadorKioskHelper.pararLockTask(this@BloqueioOverlayActivity)
                    startActivity(Intent(this@BloqueioOverlayActivity, LauncherActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                } else {
                    Toast.makeText(
                        this@BloqueioOverlayActivity,
                        "Pagamento ainda não confirmado. Aguarde ou procure o atendimento.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        btnTrocar?.setOnClickListener {
            // Encerra a sessão atual e volta para a LoginActivity.
            GerenciadorSessaoHelper.encerrarSessao(this)
            GerenciadorKioskHelper.pararLockTask(this)
            val intent = Intent(this, LoginActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
            finish()
        }
    }

    private fun registrarReceiverDesbloqueio() {
        val filtro = IntentFilter(ACAO_DESBLOQUEAR)
        // ContextCompat applies the not-exported flag on every API level; onDestroy unregisters
        // this receiver.
        ContextCompat.registerReceiver(
            this,
            receiverDesbloqueio,
            filtro,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun carregarDadosCobranca(intent: Intent?) {
        // An early return leaves the current screen content and Pix cycle untouched.
        val dados = intent?.getSerializableExtra(EXTRA_DADOS_COBRANCA) as? DadosCobrancaBloqueio
            ?: return

        // Encerra ciclo Pix anterior antes de reconfigurar
        pagamentoTela?.fechar()
        // The previous cycle is closed just above, before this one is built; aoPagar clicks the
        // verify button so a detected payment goes through the same ping and unlock flow.
        pagamentoTela = PagamentoPixTela(
            context                  = this,
            scope                    = pagamentoScope,
            imagem                   = imgQrCode!!,
            codigo                   = tvCopiaCola!!,
            situacao                 = findViewById(R.id.tvSituacaoPix),
            gerar                    = findViewById(R.id.btnGerarPix),
            valor                    = tvValor!!,
            manual                   = dados.copiaEColaPix,
            aoPagar                  = { findViewById<Button>(R.id.btnVerificarPagamentoPix).performClick() }
        )

        // QR Code: usa o qrCodePix quando preenchido; senão, o Pix copia e cola.
        val bitmap = GeradorQrCodePixHelper.gerarBitmap(
            conteudo  = dados.qrCodePix.takeIf { it.isNotBlank() } ?: dados.copiaEColaPix,
            largura   = 512,
            altura    = 512
        )
        // When QR generation returns null, the image from earlier data stays on screen.
        if (bitmap != null) {
            imgQrCode?.setImageBitmap(bitmap)
        }
        // Brazilian currency format, for example 49.9 becomes "R$ 49,90".
        val fmt = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
        tvValor?.text      = fmt.format(dados.valor)
        tvVencimento?.text = dados.dataVencimento
        tvCopiaCola?.text  = dados.copiaEColaPix
        // A blank reason keeps whatever text tvMotivo already shows.
        if (dados.motivo.isNotBlank()) tvMotivo?.text = dados.motivo

        // The cycle starts only after every field has been filled with the new data.
        pagamentoTela?.iniciar()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { /* ignorado */ }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes Back and Home key events before the default handling sees them.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // The scope is cancelled first so pending payment coroutines stop touching views.
        // Unregistering throws if the receiver is not registered, so that exception is ignored.
        pagamentoScope.cancel()
        super.onDestroy()
        try { unregisterReceiver(receiverDesbloqueio) } catch (_: Exception) {}
    }

}
