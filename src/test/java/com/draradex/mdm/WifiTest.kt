/*
 * Robolectric tests of the app's Wi-Fi entry points. The login button must open the TV box's
 * network settings, and the launcher card must show a toast when no settings screen can start.
 * WifiDialog must build its list from the shadow WifiManager's scan results and connection info.
 * Open networks must be configured directly on click. Protected networks must ask for a password
 * through an AlertDialog and ignore a blank one.
 */
package com.draradex.mdm

import android.content.ComponentName
import android.content.DialogInterface
import android.net.wifi.WifiManager
import android.os.Looper
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.draradex.mdm.ui.LauncherActivity
import com.draradex.mdm.ui.LoginActivity
import com.draradex.mdm.ui.WifiDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WifiTest {
    private val wifi get() = Apoio.app.getSystemService(WifiManager::class.java)

    /**
     * Only the server is set here. The launcher test signs in itself because the launcher needs a
     * licence, while the login screen does not.
     */
    @Before fun preparar() = Apoio.apontarServidor()

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test fun botaoDoLoginAbreAPrimeiraTelaDeRedeQueResolve() {
        login().findViewById<Button>(R.id.btnLoginWifi).performClick()
        val tela = shadowOf(Apoio.app).nextStartedActivity
        assertEquals(ComponentName("com.android.tv.settings", "com.android.tv.settings.connectivity.NetworkActivity"), tela.component)
        // Masking checks that NEW_TASK is set regardless of any other flags on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, tela.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test fun cartaoDoLauncherSemTelaQueAbraMostraOAviso() {
        Apoio.entrarComLicenca()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        Apoio.descartarTelas()
        // With activity checking on, Robolectric throws ActivityNotFoundException for intents no
        // installed activity resolves. Here that means every settings screen fails, and the
        // launcher must fall back to the toast.
        shadowOf(Apoio.app).checkActivities(true)
        launcher.findViewById<View>(R.id.cardConfigWifi).performClick()
        assertNull(shadowOf(Apoio.app).nextStartedActivity)
        assertEquals("Não foi possível abrir as configurações de rede da TV Box.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Each call shows a new dialog on a fresh login screen and returns the rows of its list
     * container in display order.
     */
    private fun abrirDialogo(): Pair<WifiDialog, List<View>> {
        val dialogo = WifiDialog(login()).apply { show() }
        val lista = dialogo.findViewById<LinearLayout>(R.id.containerListaWifi)
        return dialogo to (0 until lista.childCount).map { lista.getChildAt(it) }
    }

    private fun texto(linha: View, id: Int) = linha.findViewById<TextView>(id).text.toString()

    @Test fun listaUmaLinhaPorRedeComAMaisForteEAConectadaPrimeiro() {
        // Trace: Casa appears twice (-85 and -45 dBm) and must give one row. The blank SSID is
        // dropped even though it is the strongest at -30. Aberta, the connected network, comes
        // first despite being the weakest at -90. Casa at -45 then precedes Vizinho at -60. [ESS]
        // is shown as open, while both WPA2 and WEP are shown as password-protected.
        shadowOf(wifi).setScanResults(listOf(
            ShadowScanResult.newInstance("Casa", "aa:01", "[WPA2-PSK]", -85, 2412),
            ShadowScanResult.newInstance("Casa", "aa:02", "[WPA2-PSK]", -45, 2412),
            ShadowScanResult.newInstance("Vizinho", "bb:01", "[WEP]", -60, 2412),
            ShadowScanResult.newInstance("Aberta", "cc:01", "[ESS]", -90, 2412),
            ShadowScanResult.newInstance("", "dd:01", "[ESS]", -30, 2412)
        ))
        // The SSID is set without quotes, and the dialog must still match it to the Aberta row.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Aberta") })
        val (dialogo, linhas) = abrirDialogo()
        assertEquals("Rede atual: Aberta", dialogo.findViewById<TextView>(R.id.tvStatusWifiDialog).text.toString())
        assertEquals(listOf("Aberta", "Casa", "Vizinho"), linhas.map { texto(it, R.id.tvSsidWifi) })
        assertEquals(listOf("Rede Aberta", "Protegida (Senha)", "Protegida (Senha)"), linhas.map { texto(it, R.id.tvStatusWifiItem) })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), linhas.map { it.findViewById<View>(R.id.tvBadgeConectado).visibility })
    }

    @Test fun semRedesMostraAMensagem() {
        shadowOf(wifi).setScanResults(emptyList())
        val (_, linhas) = abrirDialogo()
        // With no networks, the container holds a single TextView carrying the message instead of
        // rows.
        assertEquals("Nenhuma rede Wi-Fi encontrada ou Wi-Fi desativado.", (linhas.single() as TextView).text.toString())
    }

    @Test fun redeAbertaConectaDiretoEProtegidaPedeSenha() {
        shadowOf(wifi).setScanResults(listOf(
            ShadowScanResult.newInstance("Aberta", "cc:01", "[ESS]", -50, 2412),
            ShadowScanResult.newInstance("Casa", "aa:01", "[WPA2-PSK]", -60, 2412)
        ))
        // Aberta is the first row because it is the stronger network (-50 against -60). Clicking
        // it must save a configuration whose SSID is quoted, as WifiConfiguration expects.
        abrirDialogo().second[0].performClick()
        assertEquals("Conectando à rede Aberta...", ShadowToast.getTextOfLatestToast())
        assertEquals("\"Aberta\"", wifi.configuredNetworks.single().SSID)

        // Each attempt reopens the dialog and picks Casa by its text. It finds the password field
        // inside the AlertDialog, confirms, then idles the main looper so any work the
        // confirmation posted runs before the checks.
        fun pedirSenha(senha: String) {
            abrirDialogo().second.first { texto(it, R.id.tvSsidWifi) == "Casa" }.performClick()
            val pergunta = ShadowDialog.getLatestDialog() as AlertDialog
            campoDe(pergunta.window!!.decorView)!!.setText(senha)
            pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        pedirSenha("  ")
        // A password of only spaces adds no configuration, so only Aberta's remains.
        assertEquals(1, wifi.configuredNetworks.size)
        pedirSenha("minhasenha")
        val casa = wifi.configuredNetworks.single { it.SSID == "\"Casa\"" }
        // Like the SSID, the WPA passphrase is stored in quotes.
        assertEquals("\"minhasenha\"", casa.preSharedKey)
        assertEquals("Solicitação de conexão enviada para Casa!", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null when there is
     * none.
     */
    private fun campoDe(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { campoDe(view.getChildAt(it)) }
        else -> null
    }
}
