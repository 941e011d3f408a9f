/*
 * Tests MonitoramentoForegroundService, which starts its work from onCreate: a foreground
 * notification, heartbeats to the local server and actions on each reply. A pending-authentication
 * reply ends the session and opens the login. A block reply opens the billing screen and starts
 * the requested update. Offline, the service judges the saved session. A broadcast forces another
 * heartbeat, and Socket.IO orders arrive through ServidorOrdens.
 */
package com.draradex.mdm

import android.content.Intent
import com.draradex.mdm.dominio.modelo.DadosCobrancaBloqueio
import com.draradex.mdm.rede.ClienteAplicativosGerenciados
import com.draradex.mdm.servicos.MonitoramentoForegroundService
import com.draradex.mdm.ui.BloqueioOverlayActivity
import com.draradex.mdm.ui.LoginActivity
import com.draradex.mdm.utilitarios.GerenciadorSessaoHelper
import com.draradex.mdm.utilitarios.IdentificadorHardwareHelper
import org.json.JSONObject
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
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ServicoTest {
    private val servidor = ServidorLocal()
    /**
     * Every controller made by iniciar is destroyed in fechar before the server closes, so
     * onDestroy runs for each service.
     */
    private val servicos = mutableListOf<ServiceController<MonitoramentoForegroundService>>()

    @Before fun preparar() {
        Apoio.apontarServidor(servidor.url)
        Apoio.limparFileProvider()
    }

    @After fun fechar() {
        servicos.forEach { it.destroy() }
        servidor.close()
    }

    /**
     * Only onCreate is driven. The tests rely on it alone to start the notification, heartbeats
     * and socket.
     */
    private fun iniciar() = Robolectric.buildService(MonitoramentoForegroundService::class.java).create().also { servicos += it }.get()
    private fun pings() = servidor.pedidos.count { it.startsWith("POST /dispositivos/heartbeat") }
    /**
     * The extra's default is the opposite of the wanted value, so a broadcast without the extra
     * never matches.
     */
    private fun difundiu(acao: String, online: Boolean? = null) = shadowOf(Apoio.app).broadcastIntents.any {
        it.action == acao && (online == null || it.getBooleanExtra(MonitoramentoForegroundService.EXTRA_ESTA_ONLINE, !online) == online)
    }
    /**
     * Each handled cycle sends ACAO_DADOS_ATUALIZADOS in these tests, so a rising count shows the
     * service finished another one.
     */
    private fun recargas() = shadowOf(Apoio.app).broadcastIntents.count { it.action == MonitoramentoForegroundService.ACAO_DADOS_ATUALIZADOS }
    private fun cobranca(tela: Intent) = tela.getSerializableExtra(BloqueioOverlayActivity.EXTRA_DADOS_COBRANCA) as DadosCobrancaBloqueio

    /**
     * A PENDENTE_AUTENTICACAO reply uses notification id 1001. It clears the session and token,
     * opens the login, and broadcasts online status, unblock and data update. A later forced
     * heartbeat with no session must not open the login again.
     */
    @Test fun notificacaoEPingPendenteEncerraASessaoEAbreOLogin() {
        servidor.rota("POST /dispositivos/heartbeat", 200, """{"statusLicenca":"PENDENTE_AUTENTICACAO","horarioServidorMs":1}""")
        Apoio.entrarComLicenca()
        Apoio.provisionar()
        val servico = iniciar()
        assertEquals("Terminal MDM Conectado", shadowOf(servico).lastForegroundNotification.extras.getString("android.title"))
        assertEquals(1001, shadowOf(servico).lastForegroundNotificationId)
        assertNotNull(Apoio.esperarTela(LoginActivity::class.java))
        assertNull(GerenciadorSessaoHelper.obterSessao(servico))
        assertNull(ClienteAplicativosGerenciados.obterToken(servico))
        assertTrue(difundiu(MonitoramentoForegroundService.ACAO_STATUS_CONEXAO, online = true))
        assertTrue(difundiu(BloqueioOverlayActivity.ACAO_DESBLOQUEAR) && difundiu(MonitoramentoForegroundService.ACAO_DADOS_ATUALIZADOS))

        // Já sem sessão, o login que está na tela não é reaberto a cada ping
        Apoio.descartarTelas()
        // Takes the count before forcing, so the wait sees the new cycle and not an older one.
        val antes = recargas()
        Apoio.app.sendBroadcast(Intent(MonitoramentoForegroundService.ACAO_FORCAR_HEARTBEAT))
        assertTrue(Apoio.esperar { recargas() > antes })
        // Lets time pass so a late activity start would be caught by the next line.
        Apoio.esperar(1) { false }
        assertNull(shadowOf(Apoio.app).nextStartedActivity)
    }

    /**
     * The billing value comes from pix.valor, 45.5, not valorMensal, 60.0. The session is stored
     * as EXPIRADA_BLOQUEADA, and the APK named in atualizacao is downloaded.
     */
    @Test fun pingQuePedeBloqueioAbreACobrancaEIniciaAOtaPedida() {
        val agora = System.currentTimeMillis()
        servidor.rota("GET /apks/ota.apk") { _ -> ServidorLocal.Resposta(200, ByteArray(1000) { 7 }) }
        servidor.rota("POST /dispositivos/heartbeat", 200, """{"statusLicenca":"EXPIRADA_BLOQUEADA","precisaBloquear":true,
            "horarioServidorMs":$agora,"vencimentoLicencaMs":${agora - 1},"dataVencimento":"05/12/2026","valorMensal":60.0,
            "cliente":{"id":"cli-1","nome":"Maria"},"pix":{"qrCode":"QR-1","copiaECola":"CC-1","valor":45.5},
            "atualizacao":{"precisaAtualizar":true,"versaoDisponivel":2,"urlDownload":"${servidor.url}/apks/ota.apk"}}""")
        Apoio.entrarComLicenca()
        iniciar()
        // A OTA corre à parte: o instalador pode abrir antes ou depois do bloqueio.
        val telas = mutableListOf<Intent>()
        assertTrue(Apoio.esperar {
            // Each poll moves newly started intents into telas, since the installer and the block
            // screen can start in either order.
            telas += generateSequence { shadowOf(Apoio.app).nextStartedActivity }
            telas.any { it.action == Intent.ACTION_VIEW } && telas.any { it.hasExtra(BloqueioOverlayActivity.EXTRA_DADOS_COBRANCA) }
        })
        val dados = cobranca(telas.first { it.hasExtra(BloqueioOverlayActivity.EXTRA_DADOS_COBRANCA) })
        assertEquals(listOf("QR-1", "CC-1", "05/12/2026"), listOf(dados.qrCodePix, dados.copiaEColaPix, dados.dataVencimento))
        assertEquals(45.5, dados.valor, 0.0)
        assertEquals("EXPIRADA_BLOQUEADA", GerenciadorSessaoHelper.obterSessao(Apoio.app)!!.statusAssinatura)
        assertTrue(servidor.pedidos.contains("GET /apks/ota.apk"))
    }

    /**
     * With no server reachable, the status is reported offline. No saved session leads to no
     * screen. A blocked session opens the block screen with a fixed message. An active session
     * opens nothing.
     */
    @Test fun foraDoArJulgaASessaoSalva() {
        Apoio.apontarServidor()
        iniciar()
        // Sem sessão salva o login já está na tela: o serviço não o reabre
        assertTrue(Apoio.esperar { recargas() > 0 })
        assertNull(shadowOf(Apoio.app).nextStartedActivity)
        assertTrue(difundiu(MonitoramentoForegroundService.ACAO_STATUS_CONEXAO, online = false))

        Apoio.entrarComLicenca(Apoio.sessao(status = "EXPIRADA_BLOQUEADA"))
        // Each iniciar creates another service instance. Earlier ones stay alive until fechar.
        iniciar()
        val dados = cobranca(Apoio.esperarTela(BloqueioOverlayActivity::class.java)!!)
        assertEquals("Licença sem acesso válido. Aguarde a conexão com o servidor para verificar ou renovar.", dados.motivo)

        Apoio.entrarComLicenca()
        val antes = recargas()
        iniciar()
        assertTrue(Apoio.esperar { recargas() > antes })
        assertNull(shadowOf(Apoio.app).nextStartedActivity)
    }

    @Test fun forcarHeartbeatPedeOutroPing() {
        Apoio.entrarComLicenca()
        iniciar()
        // The force-heartbeat action must pass Apoio.receiverSoDoApp before it is broadcast. Then
        // the first ping comes from creation and the second from the broadcast.
        assertTrue(Apoio.receiverSoDoApp(MonitoramentoForegroundService.ACAO_FORCAR_HEARTBEAT))
        assertTrue(Apoio.esperar { pings() == 1 })
        Apoio.app.sendBroadcast(Intent(MonitoramentoForegroundService.ACAO_FORCAR_HEARTBEAT))
        assertTrue(Apoio.esperar { pings() == 2 })
    }

    /**
     * The socket handshake carries the serial as a URL parameter and the provisioned token in its
     * auth map. Block orders work both as an object and as a JSON string. Missing fields fall back
     * to "--/--/----" and "Plano em atraso". Unblock, update, install-app and session-revoked
     * orders each trigger their own effect.
     */
    @Test fun ordensDoServidorPeloSocketIO() {
        ServidorOrdens(servidor).use { ordens ->
            Apoio.apontarServidor(ordens.url)
            Apoio.entrarComLicenca()
            Apoio.provisionar("tk-9")
            servidor.rota("GET /aplicativos-gerenciados/equipamento", 200, "[]")
            iniciar()
            assertTrue(Apoio.esperar { ordens.dispositivo != null })
            val aparelho = ordens.dispositivo!!
            assertEquals(IdentificadorHardwareHelper.obterNumeroSerial(Apoio.app), aparelho.handshakeData.getSingleUrlParam("serial"))
            assertEquals("tk-9", (aparelho.handshakeData.authToken as Map<*, *>)["token"])

            // The nested cobranca map supplies the value and copy-paste code. With no due date,
            // the block screen shows the placeholder.
            aparelho.sendEvent("ORDEM_BLOQUEIO", mapOf("motivo" to "Atraso", "cobranca" to mapOf("valor" to 30.0, "copiaEColaPix" to "CC-9")))
            val porObjeto = cobranca(Apoio.esperarTela(BloqueioOverlayActivity::class.java)!!)
            assertEquals(listOf("Atraso", "CC-9", "--/--/----"), listOf(porObjeto.motivo, porObjeto.copiaEColaPix, porObjeto.dataVencimento))
            aparelho.sendEvent("ORDEM_BLOQUEIO", JSONObject(mapOf("valor" to 10.5)).toString())
            val porTexto = cobranca(Apoio.esperarTela(BloqueioOverlayActivity::class.java)!!)
            assertEquals("Plano em atraso" to 10.5, porTexto.motivo to porTexto.valor)

            aparelho.sendEvent("ORDEM_DESBLOQUEIO")
            assertTrue(Apoio.esperar { difundiu(BloqueioOverlayActivity.ACAO_DESBLOQUEAR) })

            // Requests sent to ordens.url are recorded in servidor.pedidos as well, so the
            // download is seen there.
            aparelho.sendEvent("ORDEM_ATUALIZACAO", mapOf("urlDownloadApk" to "${ordens.url}/apks/y.apk", "versaoCodigo" to 3))
            assertTrue(Apoio.esperar { servidor.pedidos.contains("GET /apks/y.apk") })

            fun consultas() = servidor.pedidos.count { it == "GET /aplicativos-gerenciados/equipamento" }
            // Two managed-app queries are made before any install order. The waits below count
            // from there.
            assertTrue(Apoio.esperar { consultas() == 2 })
            aparelho.sendEvent("ORDEM_INSTALACAO_APP", mapOf("appId" to "desconhecido"))
            // An unknown appId must not cause a new query. The pause gives an unwanted one time to
            // appear.
            Apoio.esperar(2) { false }
            assertEquals(2, consultas())
            aparelho.sendEvent("ORDEM_INSTALACAO_APP", """{"appId":"unitv","revisao":2}""")
            assertTrue(Apoio.esperar { consultas() == 3 })

            // A revoked session removes the stored session and opens the login.
            aparelho.sendEvent("ORDEM_SESSAO_REVOGADA")
            assertNotNull(Apoio.esperarTela(LoginActivity::class.java))
            assertNull(GerenciadorSessaoHelper.obterSessao(Apoio.app))
        }
    }
}
