/*
 * Checks the launcher home screen. It covers the greeting and plan status in the header, the trial
 * and expiry notices, the Wi-Fi name, the version footer, the connection indicator, and how each
 * app card reacts when its app is installed, managed, missing or blocked. abrir saves the given
 * session with a licence time reference, opens the launcher and drops the activities it started
 * during creation, so later checks see only what clicks start. Installed packages are faked in
 * Robolectric's PackageManager, and managed-app state is written to its prefs before the launcher
 * opens.
 */
package com.draradex.mdm

import android.content.Intent
import android.net.wifi.WifiManager
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.draradex.mdm.servicos.MonitoramentoForegroundService
import com.draradex.mdm.ui.BloqueioOverlayActivity
import com.draradex.mdm.ui.LauncherActivity
import com.draradex.mdm.utilitarios.GerenciadorSessaoHelper
import com.draradex.mdm.utilitarios.IdentificadorHardwareHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    /**
     * No server is needed here, so the URL points at a closed port.
     */
    @Before fun preparar() = Apoio.apontarServidor()

    private fun abrir(sessao: com.draradex.mdm.dominio.modelo.SessaoUsuario = Apoio.sessao()): LauncherActivity {
        Apoio.entrarComLicenca(sessao)
        return Robolectric.buildActivity(LauncherActivity::class.java).setup().get().also {
            Apoio.descartarTelas()
        }
    }

    private fun LauncherActivity.texto(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun homeMostraSaudacaoPlanoRedeSerialEVersao() {
        // The shadow Wi-Fi connection reports the SSID "MinhaRede", which the home screen must
        // show as the current network.
        shadowOf(Apoio.app.getSystemService(WifiManager::class.java))
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("MinhaRede") })
        val launcher = abrir()
        assertEquals("Olá, Maria", launcher.texto(R.id.tvNomeClienteHeader))
        assertEquals("Plano Ativo • Vencimento: 10/01/2027", launcher.texto(R.id.tvStatusAssinaturaHeader))
        assertEquals(View.GONE, launcher.findViewById<View>(R.id.bannerPeriodoTeste).visibility)
        assertEquals("MinhaRede", launcher.texto(R.id.tvRedeWifiAtual))
        assertEquals("v1.0.0 (1) • Serial: ${IdentificadorHardwareHelper.obterNumeroSerial(launcher)}", launcher.texto(R.id.tvSerialLauncher))
        // Back is reported as consumed and leaves the launcher open.
        assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(launcher.isFinishing)
    }

    @Test fun periodoDeTesteEAvisoDeExpiracao() {
        // A trial session shows the banner, the days-left badge and a trial header built from
        // diasRestantes 5 and the due date.
        val teste = abrir(Apoio.sessao(emTeste = true))
        assertEquals(View.VISIBLE, teste.findViewById<View>(R.id.bannerPeriodoTeste).visibility)
        assertEquals("5 DIAS RESTANTES", teste.texto(R.id.tvDiasRestantesBadge))
        assertEquals("🎁 LICENÇA GRÁTIS • Restam 5 dias (10/01/2027)", teste.texto(R.id.tvStatusAssinaturaHeader))

        // An expiry warning outside the trial hides the banner and draws the header in the alert
        // colour.
        val aviso = abrir(Apoio.sessao(aviso = true))
        assertEquals(View.GONE, aviso.findViewById<View>(R.id.bannerPeriodoTeste).visibility)
        assertEquals("Vence em 5 dias (10/01/2027) • Abra 'Minha Conta' para renovar via PIX", aviso.texto(R.id.tvStatusAssinaturaHeader))
        assertEquals(ContextCompat.getColor(aviso, R.color.status_alerta), aviso.findViewById<TextView>(R.id.tvStatusAssinaturaHeader).currentTextColor)
    }

    @Test fun indicadorSegueOStatusDeConexaoEDadosRecarregam() {
        val launcher = abrir()
        // The status receiver must be registered as not exported, so only the app's own broadcasts
        // reach it.
        assertTrue(Apoio.receiverSoDoApp(MonitoramentoForegroundService.ACAO_STATUS_CONEXAO))
        // Each broadcast is delivered by pumping the looper for a second; the indicator text is
        // then checked for both the online and offline states.
        Apoio.app.sendBroadcast(Intent(MonitoramentoForegroundService.ACAO_STATUS_CONEXAO).putExtra(MonitoramentoForegroundService.EXTRA_ESTA_ONLINE, true))
        Apoio.esperar(1) { false }
        assertEquals("Conectado", launcher.texto(R.id.tvStatusConexao))
        Apoio.app.sendBroadcast(Intent(MonitoramentoForegroundService.ACAO_STATUS_CONEXAO).putExtra(MonitoramentoForegroundService.EXTRA_ESTA_ONLINE, false))
        Apoio.esperar(1) { false }
        assertEquals("Desconectado", launcher.texto(R.id.tvStatusConexao))

        // Saving a session with a new name and then sending ACAO_DADOS_ATUALIZADOS must reload the
        // header from storage.
        Apoio.entrarComLicenca(Apoio.sessao().copy(nomeCliente = "Joana"))
        Apoio.app.sendBroadcast(Intent(MonitoramentoForegroundService.ACAO_DADOS_ATUALIZADOS))
        Apoio.esperar(1) { false }
        assertEquals("Olá, Joana", launcher.texto(R.id.tvNomeClienteHeader))
    }

    @Test fun cartaoAbreOPacoteGerenciadoAtivoAntesDosCandidatos() {
        // A candidate package and a managed one are both installed. Because "ativo_unitv" names
        // the managed one, the card opens it instead of the candidate.
        Apoio.instalarPacote("com.unitv.ott")
        Apoio.instalarPacote("br.gerenciado.unitv")
        Apoio.estadoGerenciado().edit().putString("ativo_unitv", "br.gerenciado.unitv").commit()
        val launcher = abrir()
        launcher.findViewById<View>(R.id.cardAppUnitv).performClick()
        assertEquals("br.gerenciado.unitv", shadowOf(Apoio.app).nextStartedActivity.component?.packageName)

        // A card with no managed state opens its installed package directly.
        Apoio.instalarPacote("com.netflix.mediaclient")
        launcher.findViewById<View>(R.id.cardAppNetflix).performClick()
        assertEquals("com.netflix.mediaclient", shadowOf(Apoio.app).nextStartedActivity.component?.packageName)
    }

    @Test fun appNaoInstaladoAvisaConformeOTipoDoCartao() {
        val launcher = abrir()
        // A missing app produces a different toast depending on the card: the SLIM card shows its
        // download state, the other card shows a not-installed message, and nothing starts.
        launcher.findViewById<View>(R.id.cardAppSlim).performClick()
        assertEquals("SLIM: Aguardando download…", ShadowToast.getTextOfLatestToast())
        launcher.findViewById<View>(R.id.cardAppYoutube).performClick()
        assertEquals("YouTube não está instalado ou não possui uma tela inicial disponível.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(Apoio.app).nextStartedActivity)
    }

    @Test fun sessaoBloqueadaOuAusenteLevaAoBloqueio() {
        Apoio.instalarPacote("com.netflix.mediaclient")
        val launcher = abrir()
        // With the session replaced by a blocked one, a card opens the overlay instead of the app.
        // Once the session is ended, the card shows the unpaid toast and also opens the overlay.
        GerenciadorSessaoHelper.salvarSessao(launcher, Apoio.sessao(status = "EXPIRADA_BLOQUEADA"))
        launcher.findViewById<View>(R.id.cardAppNetflix).performClick()
        assertEquals(BloqueioOverlayActivity::class.java.name, shadowOf(Apoio.app).nextStartedActivity.component?.className)
        GerenciadorSessaoHelper.encerrarSessao(launcher)
        launcher.findViewById<View>(R.id.cardAppNetflix).performClick()
        assertEquals("Acesso bloqueado por falta de pagamento.", ShadowToast.getTextOfLatestToast())
        assertEquals(BloqueioOverlayActivity::class.java.name, shadowOf(Apoio.app).nextStartedActivity.component?.className)
    }

    @Test fun iconesETextosDeEstadoDosCartoes() {
        Apoio.instalarPacote("com.spotify.music")
        Apoio.instalarPacote("iptvsmart.iboxt")
        Apoio.estadoGerenciado().edit().putString("estado_unitv", "BAIXANDO").putString("estado_apk2", "FALHA").commit()
        val launcher = abrir()
        // Compares the resource each icon was created from: one card uses its bundled drawable,
        // while the icon of the card whose package is installed must not.
        fun criadoDe(id: Int) = shadowOf(launcher.findViewById<ImageView>(id).drawable).createdFromResId
        assertEquals(R.drawable.ic_app_netflix, criadoDe(R.id.imgAppNetflix))
        assertNotEquals(R.drawable.ic_app_spotify, criadoDe(R.id.imgAppSpotify))
        // Reads the state text from the last child of each card layout. "BAIXANDO" and "FALHA"
        // give the downloading and failure texts, the slim card shows ready, and apk1 shows
        // unconfigured.
        fun estado(id: Int) = launcher.findViewById<LinearLayout>(id).let { (it.getChildAt(it.childCount - 1) as TextView).text.toString() }
        assertEquals(listOf("Baixando…", "Pronto para abrir", "Não configurado", "Falha na instalação"),
            listOf(estado(R.id.cardAppUnitv), estado(R.id.cardAppSlim), estado(R.id.cardAppApk1), estado(R.id.cardAppApk2)))
    }
}
