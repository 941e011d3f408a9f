/*
 * Tests the clock that decides whether a licence may be used offline. permiteAcesso is a pure
 * check over the server time, the expiry, the elapsed-time reference saved with them, the current
 * elapsed time and whether the device is still on the same boot. The session's status is derived
 * from that check when it is read. A reboot, a cleared reference, 24 hours elapsed or reaching the
 * expiry each report EXPIRADA_BLOQUEADA with 0 days. encerrarSessao clears session, reference and
 * token, and atualizarDadosCobranca changes only billing fields.
 */
package com.draradex.mdm

import android.provider.Settings
import com.draradex.mdm.rede.ClienteAplicativosGerenciados
import com.draradex.mdm.utilitarios.GerenciadorSessaoHelper
import com.draradex.mdm.utilitarios.ReferenciaTempoServidor
import com.draradex.mdm.utilitarios.RelogioLicencaConfiavel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class RelogioLicencaTest {
    private val hora = 60L * 60 * 1000

    /**
     * Defaults give an allowed case: server time 1000, expiry 48 hours later, reference saved at
     * elapsed 10, now one hour later, same boot. Each assertion changes one argument.
     */
    private fun permite(horario: Long = 1_000, vencimento: Long = 1_000 + 48 * hora, salvo: Long = 10,
                        atual: Long = 10 + hora, mesmaInicializacao: Boolean = true) =
        RelogioLicencaConfiavel.permiteAcesso(horario, vencimento, salvo, atual, mesmaInicializacao)

    @Test fun relogioSoConfiaNaMesmaInicializacaoDentroDe24hEAntesDoVencimento() {
        assertTrue(permite())
        assertFalse(permite(mesmaInicializacao = false))
        assertFalse(permite(horario = 0))
        assertFalse(permite(vencimento = 0))
        assertFalse(permite(salvo = -1))
        // An elapsed time of 5 is below the saved 10, so the elapsed clock went backwards and
        // access is refused.
        assertFalse(permite(atual = 5))
        // 24 hours after the reference is refused, while one millisecond less is allowed.
        assertFalse(permite(atual = 10 + 24 * hora))
        assertTrue(permite(atual = 10 + 24 * hora - 1))
        // With one hour elapsed, an expiry exactly one hour after the server time is refused, so
        // reaching the expiry blocks access.
        assertFalse(permite(vencimento = 1_000 + hora))
        assertFalse(permite(vencimento = 1_000))
    }

    /**
     * Reads the stored session and returns its status paired with its remaining days.
     */
    private fun status() = GerenciadorSessaoHelper.obterSessao(Apoio.app)!!.let { it.statusAssinatura to it.diasRestantes }

    @Test fun sessaoAtivaPassaABloqueadaSemHorarioAposReinicioOfflineOuVencida() {
        // The boot count is 5 at login. Raising it to 6 afterwards is seen as a reboot and blocks
        // the session.
        Settings.Global.putInt(Apoio.app.contentResolver, Settings.Global.BOOT_COUNT, 5)
        Apoio.entrarComLicenca()
        assertEquals("ATIVA" to 5, status())

        // Only the time reference is cleared, yet the stored ATIVA session now reads as blocked,
        // so the status is computed on every read.
        ReferenciaTempoServidor.limpar(Apoio.app)
        assertEquals("EXPIRADA_BLOQUEADA" to 0, status())

        Apoio.entrarComLicenca(Apoio.sessao(status = "AVISO_EXPIRACAO"))
        Settings.Global.putInt(Apoio.app.contentResolver, Settings.Global.BOOT_COUNT, 6)
        assertEquals("EXPIRADA_BLOQUEADA" to 0, status())

        Apoio.entrarComLicenca()
        // ShadowSystemClock moves elapsed time. 24 hours reaches the limit that permiteAcesso
        // refuses.
        ShadowSystemClock.advanceBy(Duration.ofHours(24))
        assertEquals("EXPIRADA_BLOQUEADA" to 0, status())

        val agora = System.currentTimeMillis()
        // The reference is registered by hand with an expiry one hour ahead. At 59 minutes the
        // session is still ATIVA with 5 days, and at 60 minutes it is blocked.
        GerenciadorSessaoHelper.salvarSessao(Apoio.app, Apoio.sessao())
        ReferenciaTempoServidor.registrar(Apoio.app, agora, agora + hora)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59))
        assertEquals("ATIVA" to 5, status())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        assertEquals("EXPIRADA_BLOQUEADA" to 0, status())
    }

    @Test fun encerrarLimpaSessaoRelogioETokenEAtualizarCobrancaMudaSoACobranca() {
        Apoio.entrarComLicenca()
        // Status, due date, value and both pix fields change, while the client name stays from the
        // login session.
        GerenciadorSessaoHelper.atualizarDadosCobranca(Apoio.app, "AVISO_EXPIRACAO", "20/01/2027", 79.9, "QR-2", "CC-2")
        val atualizada = GerenciadorSessaoHelper.obterSessao(Apoio.app)!!
        assertEquals(listOf("AVISO_EXPIRACAO", "20/01/2027", "QR-2", "CC-2", "Maria"),
            listOf(atualizada.statusAssinatura, atualizada.dataVencimento, atualizada.pixQrCode, atualizada.pixCopiaECola, atualizada.nomeCliente))
        assertEquals(79.9, atualizada.valorMensal, 0.0)

        // Provisioning first gives encerrarSessao a token to remove.
        Apoio.provisionar()
        GerenciadorSessaoHelper.encerrarSessao(Apoio.app)
        assertNull(GerenciadorSessaoHelper.obterSessao(Apoio.app))
        assertFalse(ReferenciaTempoServidor.permiteAcesso(Apoio.app))
        assertNull(ClienteAplicativosGerenciados.obterToken(Apoio.app))
    }
}
