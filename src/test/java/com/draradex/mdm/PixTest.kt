/*
 * Tests the account dialog that the launcher opens from its Pix card. The GET
 * /dispositivos/pix/modo reply picks the mode. In manual mode the dialog shows the session's pix
 * data and hides the generate button. In automatic mode the button is enabled, a POST creates a
 * charge, and that charge is polled by txid every 5 seconds until it is paid. Other tests cover
 * expired charges, server error text, and a device with no credential, where no pix request is
 * made at all.
 */
package com.draradex.mdm

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.draradex.mdm.ui.LauncherActivity
import com.draradex.mdm.ui.MinhaContaDialog
import java.text.NumberFormat
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PixTest {
    private val servidor = ServidorLocal()
    /**
     * Builds the expected money text with the same pt-BR formatter instead of hard-coding the
     * separator and space characters.
     */
    private val reais = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))

    @Before fun preparar() {
        Apoio.apontarServidor(servidor.url)
        // Provisioning is needed for pix requests. The last test shows that clearing the
        // credential preferences stops them.
        Apoio.provisionar()
    }

    @After fun fechar() = servidor.close()

    /**
     * Each call logs in again with the given session and opens a new launcher. So the latest
     * dialog after the click belongs to this launcher.
     */
    private fun minhaConta(sessao: com.draradex.mdm.dominio.modelo.SessaoUsuario = Apoio.sessao()): MinhaContaDialog {
        Apoio.entrarComLicenca(sessao)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        launcher.findViewById<View>(R.id.cardMinhaContaPix).performClick()
        return ShadowDialog.getLatestDialog() as MinhaContaDialog
    }

    private fun MinhaContaDialog.texto(id: Int) = findViewById<TextView>(id).text.toString()

    /** Espera o modo automático liberar o botão e gera a cobrança. */
    private fun gerarPix(conta: MinhaContaDialog) {
        val gerar = conta.findViewById<Button>(R.id.btnGerarPix)
        assertTrue(Apoio.esperar { gerar.isEnabled })
        gerar.performClick()
    }

    /**
     * The default expiry is far in the future, so the charge counts as valid. The status is
     * repeated in copiaECola, so the screen shows which reply it is displaying.
     */
    private fun cobranca(status: String, expira: String = "2099-01-01T00:00:00.000Z") =
        """{"txid":"tx1","status":"$status","valor":59.9,"expiraEm":"$expira","copiaECola":"COPIA-$status"}"""

    /**
     * In manual mode every field comes from the session, and the QR and copy-paste code appear
     * once the mode reply is handled. A trial session changes the plan line to the free-licence
     * wording with its remaining days, and relabels the due date.
     */
    @Test fun minhaContaMostraOsDadosEOPixManual() {
        servidor.rota("GET /dispositivos/pix/modo", 200, """{"automatico":false}""")
        val conta = minhaConta()
        assertEquals("Cliente: Maria", conta.texto(R.id.tvNomeClienteDialog))
        assertEquals("Plano: Plano Teste", conta.texto(R.id.tvPlanoDialog))
        assertEquals(reais.format(49.9), conta.texto(R.id.tvValorDialog))
        assertEquals("Vencimento: 10/01/2027", conta.texto(R.id.tvVencimentoDialog))
        // The copy-paste code fills in after the mode reply arrives, not at open, so this waits.
        assertTrue(Apoio.esperar { conta.texto(R.id.tvPixCopiaColaDialog) == "PIX-COPIA-COLA" })
        assertNotNull(conta.findViewById<ImageView>(R.id.imgQrCodeMinhaConta).drawable)
        assertEquals(View.GONE, conta.findViewById<View>(R.id.btnGerarPix).visibility)
        assertEquals("PIX manual: envie o comprovante ao atendimento para confirmação.", conta.texto(R.id.tvSituacaoPix))

        val teste = minhaConta(Apoio.sessao(emTeste = true))
        assertEquals("Plano: 🎁 Licença Grátis (5 dias restantes)", teste.texto(R.id.tvPlanoDialog))
        assertEquals("Término da Licença Grátis: 10/01/2027", teste.texto(R.id.tvVencimentoDialog))
    }

    /**
     * In automatic mode the charge's value of 59.9 replaces the session's 49.9. No poll happens
     * until the main looper's clock moves 5 seconds. A PAGO poll then clears the code and shows
     * the approval texts.
     */
    @Test fun pixAutomaticoGeraConsultaACada5sEChamaDeVoltaQuandoPago() {
        servidor.rota("GET /dispositivos/pix/modo", 200, """{"automatico":true}""")
        servidor.rota("POST /dispositivos/pix", 200, cobranca("PENDENTE"))
        servidor.rota("GET /dispositivos/pix/tx1", 200, cobranca("PAGO"))
        val conta = minhaConta()
        gerarPix(conta)
        assertTrue(Apoio.esperar { conta.texto(R.id.tvPixCopiaColaDialog) == "COPIA-PENDENTE" })
        assertEquals("Aguardando pagamento. Validade: 2099-01-01T00:00:00.000Z", conta.texto(R.id.tvSituacaoPix))
        assertEquals(reais.format(59.9), conta.texto(R.id.tvValorDialog))
        assertNotNull(conta.findViewById<ImageView>(R.id.imgQrCodeMinhaConta).drawable)
        // The poll is posted with a delay on the main looper, and Robolectric's clock has not
        // moved yet, so tx1 must not have been requested.
        assertTrue(servidor.pedidos.none { it.startsWith("GET /dispositivos/pix/tx1") })

        // Exactly 5 seconds is enough to run the first poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(Apoio.esperar { conta.texto(R.id.tvVencimentoDialog) == "Pagamento aprovado. Feche para atualizar o vencimento." })
        assertEquals("Pagamento aprovado. Atualizando licença...", conta.texto(R.id.tvSituacaoPix))
        assertEquals("", conta.texto(R.id.tvPixCopiaColaDialog))
    }

    /**
     * Even with status PENDENTE, an expiraEm in the past is shown as expired, with no code and no
     * QR image.
     */
    @Test fun cobrancaVencidaNaoMostraOCodigo() {
        servidor.rota("GET /dispositivos/pix/modo", 200, """{"automatico":true}""")
        servidor.rota("POST /dispositivos/pix", 200, cobranca("PENDENTE", "2020-01-01T00:00:00.000Z"))
        val conta = minhaConta()
        gerarPix(conta)
        assertTrue(Apoio.esperar { conta.texto(R.id.tvSituacaoPix) == "PIX expirado. Gere uma nova cobrança." })
        assertEquals("", conta.texto(R.id.tvPixCopiaColaDialog))
        assertNull(conta.findViewById<ImageView>(R.id.imgQrCodeMinhaConta).drawable)
    }

    /**
     * The strings in the error body's dados.message array are joined with "; " into the status
     * line.
     */
    @Test fun erroDoServidorMostraAMensagemDeleESemTokenNadaESolicitado() {
        servidor.rota("GET /dispositivos/pix/modo", 200, """{"automatico":true}""")
        servidor.rota("POST /dispositivos/pix", 422, """{"dados":{"message":["Valor inválido","Procure o suporte"]}}""")
        val conta = minhaConta()
        gerarPix(conta)
        assertTrue(Apoio.esperar { conta.texto(R.id.tvSituacaoPix) == "Valor inválido; Procure o suporte" })

        // Clearing the credential preferences leaves no token. The dialog then only reports the
        // device as not provisioned and requests nothing, not even the mode.
        Apoio.app.getSharedPreferences("apps_gerenciados_credencial", 0).edit().clear().commit()
        // Clears the log so the final check covers only the second dialog.
        servidor.pedidos.clear()
        val semToken = minhaConta()
        assertTrue(Apoio.esperar { semToken.texto(R.id.tvSituacaoPix) == "Equipamento não provisionado. Sincronize com o servidor." })
        assertTrue(servidor.pedidos.none { it.contains("/dispositivos/pix") })
    }
}
