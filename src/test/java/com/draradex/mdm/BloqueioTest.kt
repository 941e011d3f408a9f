/*
 * Tests the blocking overlay shown when the licence is blocked. It covers the billing data, the
 * refresh on a new intent, the already-paid check, switching account, and the keys and broadcast
 * that decide whether the overlay can close. Each test saves a provisioned token and a blocked
 * session, and the server reports that PIX mode is not automatic. The overlay takes its billing
 * data from an intent extra, and the copy-paste key appears only after asynchronous work, so tests
 * pump the looper until it shows.
 */
package com.draradex.mdm

import android.content.Intent
import android.view.KeyEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.draradex.mdm.dominio.modelo.DadosCobrancaBloqueio
import com.draradex.mdm.ui.BloqueioOverlayActivity
import com.draradex.mdm.ui.LoginActivity
import com.draradex.mdm.utilitarios.GerenciadorSessaoHelper
import java.text.NumberFormat
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BloqueioTest {
    private val servidor = ServidorLocal()

    @Before fun preparar() {
        Apoio.apontarServidor(servidor.url)
        Apoio.provisionar()
        Apoio.entrarComLicenca(Apoio.sessao(status = "EXPIRADA_BLOQUEADA"))
        servidor.rota("GET /dispositivos/pix/modo", 200, """{"automatico":false}""")
    }

    @After fun fechar() = servidor.close()

    /**
     * Builds the overlay intent with billing data whose copy-paste key is "COPIA-" followed by the
     * amount, so each intent can be told apart on screen; for example, 49.9 gives "COPIA-49.9".
     */
    private fun intencao(valor: Double, motivo: String) = Intent(Apoio.app, BloqueioOverlayActivity::class.java)
        .putExtra(BloqueioOverlayActivity.EXTRA_DADOS_COBRANCA, DadosCobrancaBloqueio("", "COPIA-$valor", valor, "10/01/2027", motivo))

    private fun abrir(): ActivityController<BloqueioOverlayActivity> =
        Robolectric.buildActivity(BloqueioOverlayActivity::class.java, intencao(49.9, "Plano em atraso")).setup()

    private fun BloqueioOverlayActivity.texto(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun mostraACobrancaEUmaNovaIntencaoAtualizaATela() {
        val controle = abrir()
        val tela = controle.get()
        // The amount is compared with a pt-BR currency formatter rather than a literal, so the
        // check follows the platform's own formatting. The QR image must be set once the key is
        // shown.
        assertEquals(NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(49.9), tela.texto(R.id.tvValorFatura))
        assertEquals("10/01/2027", tela.texto(R.id.tvDataVencimento))
        assertEquals("Plano em atraso", tela.texto(R.id.tvMotivoBloqueio))
        assertTrue(Apoio.esperar { tela.texto(R.id.tvChaveCopiaCola) == "COPIA-49.9" })
        assertNotNull(tela.findViewById<ImageView>(R.id.imgQrCodePix).drawable)

        // A new intent on the same activity must refresh the amount, the reason and the key; 99.5
        // is shown with a comma, as "99,50".
        controle.newIntent(intencao(99.5, "Bloqueio pelo servidor"))
        assertTrue(tela.texto(R.id.tvValorFatura).contains("99,50"))
        assertEquals("Bloqueio pelo servidor", tela.texto(R.id.tvMotivoBloqueio))
        assertTrue(Apoio.esperar { tela.texto(R.id.tvChaveCopiaCola) == "COPIA-99.5" })
    }

    @Test fun jaPagueiComLicencaRecusadaSoAvisaEMantemOBloqueio() {
        // A heartbeat answer of PENDENTE_AUTENTICACAO means the payment was not accepted.
        servidor.rota("POST /dispositivos/heartbeat", 200, """{"statusLicenca":"PENDENTE_AUTENTICACAO","horarioServidorMs":1}""")
        val tela = abrir().get()
        val botao = tela.findViewById<Button>(R.id.btnVerificarPagamentoPix)
        botao.performClick()
        // While the check runs, the button shows a busy label. Once it is enabled again, it gets
        // its label back, a toast explains the outcome, the overlay stays up and the saved status
        // remains blocked.
        assertEquals("Verificando...", botao.text.toString())
        assertTrue(Apoio.esperar { botao.isEnabled })
        assertEquals("Já Paguei / Verificar", botao.text.toString())
        assertEquals("Pagamento ainda não confirmado. Aguarde ou procure o atendimento.", ShadowToast.getTextOfLatestToast())
        assertFalse(tela.isFinishing)
        assertEquals("EXPIRADA_BLOQUEADA", GerenciadorSessaoHelper.obterSessao(tela)!!.statusAssinatura)
    }

    @Test fun trocarContaEncerraASessaoEAbreOLogin() {
        // Switching account ends the session, opens login and finishes the overlay.
        val tela = abrir().get()
        tela.findViewById<Button>(R.id.btnTrocarContaBloqueio).performClick()
        assertNull(GerenciadorSessaoHelper.obterSessao(tela))
        assertEquals(LoginActivity::class.java.name, shadowOf(tela).nextStartedActivity.component?.className)
        assertTrue(tela.isFinishing)
    }

    @Test fun voltarEHomeSaoConsumidosEODesbloqueioFechaATela() {
        val tela = abrir().get()
        // Back and Home presses must be reported as consumed, and the back-press callback must not
        // finish the overlay. Only the ACAO_DESBLOQUEAR broadcast closes it, after one second of
        // looper pumping.
        assertTrue(tela.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(tela.onKeyDown(KeyEvent.KEYCODE_HOME, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)))
        @Suppress("DEPRECATION") tela.onBackPressed()
        assertFalse(tela.isFinishing)
        Apoio.app.sendBroadcast(Intent(BloqueioOverlayActivity.ACAO_DESBLOQUEAR))
        Apoio.esperar(1) { false }
        assertTrue(tela.isFinishing)
    }
}
