/*
 * Drives the password-gated system settings dialog through Robolectric against a local HTTP
 * server, reaching it from either the login screen or the launcher card. Each path clicks the
 * entry button, fills in the admin gate that ShadowDialog reports as the latest dialog, and then
 * takes the settings dialog that replaced it as the latest. The tests cover the wrong-password
 * path, the URL and device info shown, saving a URL and restarting the service, switching user,
 * provisioning with app sync, and opening the Android settings. Each test points the app at a
 * fresh ServidorLocal, which is closed afterwards.
 */
package com.draradex.mdm

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.draradex.mdm.servicos.MonitoramentoForegroundService
import com.draradex.mdm.ui.DialogAjustesSistema
import com.draradex.mdm.ui.DialogSenhaAdmin
import com.draradex.mdm.ui.LauncherActivity
import com.draradex.mdm.ui.LoginActivity
import com.draradex.mdm.utilitarios.ConfiguracaoServidorHelper
import com.draradex.mdm.utilitarios.GerenciadorSessaoHelper
import com.draradex.mdm.utilitarios.IdentificadorHardwareHelper
import java.util.Calendar
import java.util.TimeZone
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AjustesTest {
    /**
     * A new local server for each test instance. Its url is saved as the app's server URL before
     * every test, so the settings dialog and all network calls reach it.
     */
    private val servidor = ServidorLocal()

    @Before fun preparar() = Apoio.apontarServidor(servidor.url)
    @After fun fechar() = servidor.close()

    /**
     * Rebuilds the day password in São Paulo time as the year minus the 1-based month minus the
     * day of the month. For month 12 on day 31, this gives the year minus 43. The zone is fixed so
     * the result does not depend on the machine's default zone, which can be on another day near
     * midnight.
     */
    private fun senhaDoDia(): String {
        val c = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"))
        return (c.get(Calendar.YEAR) - (c.get(Calendar.MONTH) + 1) - c.get(Calendar.DAY_OF_MONTH)).toString()
    }

    /** Digita a senha no portão de administrador aberto por último e confirma. */
    private fun digitarSenha(senha: String): DialogSenhaAdmin {
        // The gate is read back as the most recent dialog, so this must run right after the click
        // that opens it. The returned dialog lets callers check whether the gate is still showing.
        val portao = ShadowDialog.getLatestDialog() as DialogSenhaAdmin
        portao.findViewById<EditText>(R.id.etSenhaAdminDialog).setText(senha)
        portao.findViewById<Button>(R.id.btnDesbloquearAdmin).performClick()
        return portao
    }

    /**
     * Opens LoginActivity, taps the server-config button and passes the gate. The default answer
     * is the day password; the URL-saving test passes "9988" instead, which these tests accept at
     * both entry points. Returns the activity, for helper lookups, and the settings dialog now on
     * top.
     */
    private fun ajustesPeloLogin(senha: String = senhaDoDia()): Pair<Activity, DialogAjustesSistema> {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.btnLoginConfigServidor).performClick()
        digitarSenha(senha)
        return login to ShadowDialog.getLatestDialog() as DialogAjustesSistema
    }

    /**
     * The launcher only opens with a saved licence, so the session and the server time reference
     * are stored first. The protected card is then unlocked with "9988".
     */
    private fun ajustesPeloLauncher(): Pair<Activity, DialogAjustesSistema> {
        Apoio.entrarComLicenca()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        launcher.findViewById<View>(R.id.cardConfigServidor).performClick()
        digitarSenha("9988")
        return launcher to ShadowDialog.getLatestDialog() as DialogAjustesSistema
    }

    @Test fun senhaErradaMostraErroELimpaOCampo() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.btnLoginConfigServidor).performClick()
        // A wrong code must keep the gate open, show the error label and clear the field for
        // another try.
        val portao = digitarSenha("1234")
        assertTrue(portao.isShowing)
        assertEquals(View.VISIBLE, portao.findViewById<TextView>(R.id.tvErroSenhaAdmin).visibility)
        assertEquals("", portao.findViewById<EditText>(R.id.etSenhaAdminDialog).text.toString())
    }

    @Test fun senhaDoDiaAbreOsAjustesNoLoginComURLSerialEIpSemProvisionamento() {
        // Opened from login, the dialog shows the saved URL and a line joining the serial and the
        // local IP with a bullet. It also hides the provisioning button, which the launcher test
        // below expects to be visible.
        val (login, ajustes) = ajustesPeloLogin()
        assertTrue(ajustes.isShowing)
        assertEquals(servidor.url, ajustes.findViewById<EditText>(R.id.etUrlServidorAjustes).text.toString())
        val info = ajustes.findViewById<TextView>(R.id.tvInfoDispositivoAjustes).text.toString()
        assertEquals("Serial: ${IdentificadorHardwareHelper.obterNumeroSerial(login)} • IP: ${IdentificadorHardwareHelper.obterEnderecoIpLocal()}", info)
        assertEquals(View.GONE, ajustes.findViewById<View>(R.id.btnProvisionarAppsAjustes).visibility)
    }

    @Test fun salvarURLEmBrancoNaoMudaNadaENovaURLGuardaEReiniciaOServico() {
        val (login, ajustes) = ajustesPeloLogin("9988")
        val campo = ajustes.findViewById<EditText>(R.id.etUrlServidorAjustes)
        // Whitespace-only input counts as blank: the dialog stays open, the stored URL is still
        // the server's, and no service is started.
        campo.setText("   ")
        ajustes.findViewById<Button>(R.id.btnSalvarUrlServidor).performClick()
        assertTrue(ajustes.isShowing)
        assertEquals(servidor.url, ConfiguracaoServidorHelper.obterUrlServidor(login))
        assertNull(shadowOf(Apoio.app).nextStartedService)

        campo.setText("http://127.0.0.1:9/ ")
        ajustes.findViewById<Button>(R.id.btnSalvarUrlServidor).performClick()
        assertFalse(ajustes.isShowing)
        assertEquals("http://127.0.0.1:9", ConfiguracaoServidorHelper.obterUrlServidor(login))
        assertEquals(MonitoramentoForegroundService::class.java.name, shadowOf(Apoio.app).nextStartedService.component?.className)
    }

    @Test fun launcherTrocaUsuarioEncerraASessaoEAbreOLogin() {
        val (launcher, ajustes) = ajustesPeloLauncher()
        // Activities the launcher started during creation are discarded, so the next started
        // activity checked below is the one the button opens.
        Apoio.descartarTelas()
        ajustes.findViewById<Button>(R.id.btnTrocarUsuarioAjustes).performClick()
        assertNull(GerenciadorSessaoHelper.obterSessao(launcher))
        assertEquals(LoginActivity::class.java.name, shadowOf(Apoio.app).nextStartedActivity.component?.className)
    }

    @Test fun launcherProvisionaESincronizaOsAppsGerenciados() {
        // Provisioning answers with a device token and the managed-app list is empty, so the flow
        // succeeds without any download.
        servidor.rota("POST /auth/dispositivo/provisionar", 200, """{"tokenDispositivo":"tk-1"}""")
        servidor.rota("GET /aplicativos-gerenciados/equipamento", 200, "[]")
        val (_, ajustes) = ajustesPeloLauncher()
        val botao = ajustes.findViewById<Button>(R.id.btnProvisionarAppsAjustes)
        assertEquals(View.VISIBLE, botao.visibility)
        botao.performClick()
        // The work runs off the main thread, so the looper is pumped until the success toast
        // appears. After that, a reconnection broadcast must have been sent and the equipment list
        // fetched.
        assertTrue(Apoio.esperar { ShadowToast.getTextOfLatestToast() == "Aparelho provisionado e sincronizado!" })
        assertTrue(shadowOf(Apoio.app).broadcastIntents.any { it.action == MonitoramentoForegroundService.ACAO_RECONEXAO_APPS })
        assertTrue(servidor.pedidos.contains("GET /aplicativos-gerenciados/equipamento"))
    }

    @Test fun configuracoesDoAndroidPeloAjustesEPeloCartaoProtegido() {
        val (launcher, ajustes) = ajustesPeloLauncher()
        // Drops the launcher's startup activities, so the settings button's intent is the next
        // one.
        Apoio.descartarTelas()
        ajustes.findViewById<Button>(R.id.btnAbrirConfigAndroid).performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(Apoio.app).nextStartedActivity.action)

        // The exit card is protected: nothing starts until the gate is passed, here with the day
        // password rather than "9988".
        launcher.findViewById<View>(R.id.cardSairApp).performClick()
        assertNull(shadowOf(Apoio.app).nextStartedActivity)
        digitarSenha(senhaDoDia())
        val aberta = shadowOf(Apoio.app).nextStartedActivity
        assertEquals(Settings.ACTION_SETTINGS, aberta.action)
        // When opened from the launcher card, the settings intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue(aberta.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
