/*
 * Exercises the login screen under Robolectric against a local HTTP server. Each test registers
 * canned replies with rota, points the app at the server and opens LoginActivity. It then checks
 * widgets, toasts, the requests the server recorded and the saved session. Background network work
 * is awaited by polling with Apoio.esperar rather than by idling loopers. The last test calls
 * RecuperacaoSessaoVinculada.recuperar directly to pin down which heartbeat replies can rebuild a
 * bound session.
 */
package com.draradex.mdm

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.draradex.mdm.dominio.modelo.DadosCobrancaBloqueio
import com.draradex.mdm.rede.DadosClienteResposta
import com.draradex.mdm.rede.RespostaHeartbeat
import com.draradex.mdm.ui.BloqueioOverlayActivity
import com.draradex.mdm.ui.LoginActivity
import com.draradex.mdm.utilitarios.GerenciadorSessaoHelper
import com.draradex.mdm.utilitarios.RecuperacaoSessaoVinculada
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit builds a fresh instance for each test method, so every test gets its own server,
     * routes and request log. fechar closes it.
     */
    private val servidor = ServidorLocal()

    /**
     * Must run before any activity is opened, so the requests LoginActivity makes during setup
     * already reach this server.
     */
    @Before fun preparar() = Apoio.apontarServidor(servidor.url)
    @After fun fechar() = servidor.close()

    /**
     * setup() drives the activity through create, start and resume, so whatever it launches in
     * those callbacks is already running when the test gets it.
     */
    private fun abrir() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    /**
     * Keeps only authentication calls, so the version check and heartbeat the screen also sends do
     * not affect the counts.
     */
    private fun autenticacoes() = servidor.pedidos.filter { it.startsWith("POST /clientes/autenticar") }

    /**
     * A 401 must leave no session behind. The button is disabled on click and comes back labelled
     * "Ativar" once the reply is handled.
     */
    @Test fun ativacaoPorChaveRecusadaMostraOErroEDevolveOBotao() {
        servidor.rota("POST /clientes/autenticar", 401, """{"mensagem":"recusado"}""")
        val login = abrir()
        val botao = login.findViewById<Button>(R.id.btnAtivarPorChave)
        login.findViewById<EditText>(R.id.etCodigoChave).setText(" CHAVE-123 ")
        botao.performClick()
        // Checked before any waiting, which shows the button is disabled inside the click handler
        // itself, not after the reply.
        assertFalse(botao.isEnabled)
        assertTrue(Apoio.esperar { botao.isEnabled })
        assertEquals("Ativar", botao.text.toString())
        // The toast carries the app's fixed text for a refusal, not the server's "mensagem" value.
        assertEquals("Erro na ativação: Credenciais inválidas ou conta inativa.", ShadowToast.getTextOfLatestToast())
        val pedido = autenticacoes().single()
        // The key was typed as " CHAVE-123 " but goes out as "CHAVE-123", so it is trimmed. Key
        // mode also sends the serial number and no password field. single() fails on zero or on
        // duplicate requests.
        assertTrue(pedido, pedido.contains("\"usuarioOuCodigo\":\"CHAVE-123\"") && pedido.contains("numeroSerialDispositivo") && !pedido.contains("senha"))
        assertNull(GerenciadorSessaoHelper.obterSessao(login))
    }

    /**
     * A blank field only shows a warning and moves focus to the field that is missing. In user
     * mode with only the user filled in, focus goes to the password.
     */
    @Test fun camposEmBrancoSoMostramAvisoEFocam() {
        val login = abrir()
        login.findViewById<Button>(R.id.btnAtivarPorChave).performClick()
        assertEquals("Por favor, digite o Código da Chave de Ativação.", ShadowToast.getTextOfLatestToast())
        assertTrue(login.findViewById<EditText>(R.id.etCodigoChave).isFocused)

        login.findViewById<Button>(R.id.btnTabUsuario).performClick()
        login.findViewById<EditText>(R.id.etUsuarioLogin).setText("joao")
        login.findViewById<Button>(R.id.btnEntrarPorUsuario).performClick()
        assertEquals("Por favor, informe seu Usuário e Senha.", ShadowToast.getTextOfLatestToast())
        assertTrue(login.findViewById<EditText>(R.id.etSenhaLogin).isFocused)
        // Lets time pass under a condition that never holds, giving a stray request time to arrive
        // before the test asserts that none was sent.
        Apoio.esperar(1) { false }
        assertTrue(autenticacoes().isEmpty())
    }

    /**
     * The 403 reply only makes the call finish. The test checks the tab switch and that user mode
     * puts the password in the body.
     */
    @Test fun abaUsuarioMostraSeusCamposEEnviaASenha() {
        servidor.rota("POST /clientes/autenticar", 403, "{}")
        val login = abrir()
        login.findViewById<Button>(R.id.btnTabUsuario).performClick()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.containerModoUsuario).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.containerModoChave).visibility)
        assertTrue(login.findViewById<EditText>(R.id.etUsuarioLogin).isFocused)
        login.findViewById<EditText>(R.id.etUsuarioLogin).setText("joao")
        login.findViewById<EditText>(R.id.etSenhaLogin).setText("segredo")
        login.findViewById<Button>(R.id.btnEntrarPorUsuario).performClick()
        // Both conditions are needed. The request can be recorded before the app has handled the
        // reply and re-enabled the button.
        assertTrue(Apoio.esperar { autenticacoes().isNotEmpty() && login.findViewById<Button>(R.id.btnEntrarPorUsuario).isEnabled })
        assertTrue(autenticacoes().single().contains("\"senha\":\"segredo\""))
    }

    /**
     * The button label follows the version check. It reads "Verificando…" while waiting and
     * "Servidor online" when versaoMaisRecente is 1. A version of 0, or no reachable server, gives
     * "Servidor offline". Once the server is online a heartbeat goes out.
     */
    @Test fun botaoDoServidorMostraVerificandoOnlineEOffline() {
        val liberar = CountDownLatch(1)
        // The handler blocks only this response until the latch opens. The test thread keeps going
        // and can see the interim label.
        servidor.rota("GET /configuracoes/versao") { _ -> liberar.await(); ServidorLocal.json(200, """{"versaoMaisRecente":1}""") }
        val login = abrir()
        val botao = login.findViewById<Button>(R.id.btnLoginConfigServidor)
        assertEquals("Verificando…", botao.text.toString())
        liberar.countDown()
        assertTrue(Apoio.esperar { botao.text == "Servidor online" })
        // Com o servidor respondendo, envia o ping; sem cliente vinculado, continua no login.
        assertTrue(Apoio.esperar { servidor.pedidos.any { it.startsWith("POST /dispositivos/heartbeat") } })
        // No heartbeat route is registered here, so the reply binds no client. The pause lets that
        // reply be handled before checking that the login stays open.
        Apoio.esperar(1) { false }
        assertFalse(login.isFinishing)

        // The new route applies to activities opened from now on. The server answers, but a
        // version of 0 still counts as offline.
        servidor.rota("GET /configuracoes/versao", 200, """{"versaoMaisRecente":0}""")
        val semVersao = abrir().findViewById<Button>(R.id.btnLoginConfigServidor)
        assertTrue(Apoio.esperar { semVersao.text == "Servidor offline" })
        // With no argument the app is not pointed at the local server, and the label also ends up
        // offline.
        Apoio.apontarServidor()
        val semServidor = abrir().findViewById<Button>(R.id.btnLoginConfigServidor)
        assertTrue(Apoio.esperar { semServidor.text == "Servidor offline" })
    }

    /**
     * The heartbeat reports EXPIRADA_BLOQUEADA with an expiry 1000 ms before the server time, and
     * it carries client and pix data. The login rebuilds the session from it, finishes, and opens
     * the block screen with the billing data.
     */
    @Test fun sessaoVinculadaBloqueadaRecuperadaPeloPingAbreOBloqueio() {
        // Real current time keeps horarioServidorMs nonzero. recuperar refuses a zero time, as the
        // last test shows.
        val agora = System.currentTimeMillis()
        servidor.rota("GET /configuracoes/versao", 200, """{"versaoMaisRecente":1}""")
        servidor.rota("POST /dispositivos/heartbeat", 200, """{"horarioServidorMs":$agora,"vencimentoLicencaMs":${agora - 1000},
            "statusLicenca":"EXPIRADA_BLOQUEADA","dataVencimento":"01/12/2026","valorMensal":59.9,
            "cliente":{"id":"c9","nome":"Ana"},"pix":{"qrCode":"QR","copiaECola":"COPIA"}}""")
        val login = abrir()
        assertTrue(Apoio.esperar { login.isFinishing })
        // nextStartedActivity pops the oldest started intent, so the block screen must be the
        // first activity started.
        val bloqueio = shadowOf(login).nextStartedActivity
        assertEquals(BloqueioOverlayActivity::class.java.name, bloqueio.component?.className)
        val cobranca = bloqueio.getSerializableExtra(BloqueioOverlayActivity.EXTRA_DADOS_COBRANCA) as DadosCobrancaBloqueio
        assertEquals(listOf("QR", "COPIA", "01/12/2026"), listOf(cobranca.qrCodePix, cobranca.copiaEColaPix, cobranca.dataVencimento))
        // The pix object here has no valor, and the value comes out as valorMensal, 59.9.
        assertEquals(59.9, cobranca.valor, 0.0)
        assertEquals("Ana", GerenciadorSessaoHelper.obterSessao(login)!!.nomeCliente)
    }

    /**
     * recuperar returns null unless the reply has a client with a non-blank id, a status other
     * than PENDENTE_AUTENTICACAO, and nonzero server time and expiry. precisaBloquear turns an
     * ATIVA reply into an EXPIRADA_BLOQUEADA session.
     */
    @Test fun recuperacaoExigeClienteStatusConfiavelEHorariosDoServidor() {
        // Times of 1 and 2 are accepted, while 0 in either field is refused below.
        val valida = RespostaHeartbeat(horarioServidorMs = 1, vencimentoLicencaMs = 2, statusLicenca = "ATIVA",
            cliente = DadosClienteResposta(id = "c1", nome = "Ana"))
        assertEquals("ATIVA", RecuperacaoSessaoVinculada.recuperar(valida)!!.statusAssinatura)
        assertEquals("EXPIRADA_BLOQUEADA", RecuperacaoSessaoVinculada.recuperar(valida.copy(precisaBloquear = true))!!.statusAssinatura)
        // Each copy breaks one requirement. Its toString is the assert message, so a failure names
        // the variant.
        listOf(
            valida.copy(cliente = null),
            valida.copy(cliente = DadosClienteResposta(id = " ")),
            valida.copy(statusLicenca = "PENDENTE_AUTENTICACAO"),
            valida.copy(horarioServidorMs = 0),
            valida.copy(vencimentoLicencaMs = 0)
        ).forEach { assertNull(it.toString(), RecuperacaoSessaoVinculada.recuperar(it)) }
    }
}
