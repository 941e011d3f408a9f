/*
 * Covers which screen comes first. Without a saved session, LoginActivity stays open for
 * activation; with one, it forwards to LauncherActivity; and LauncherActivity without a session
 * goes back to login. The server URL points at a closed local port, so no network call can
 * succeed.
 */
package com.draradex.mdm

import android.widget.EditText
import android.widget.TextView
import com.draradex.mdm.ui.LauncherActivity
import com.draradex.mdm.ui.LoginActivity
import com.draradex.mdm.utilitarios.IdentificadorHardwareHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @Before fun servidorLocal() = Apoio.apontarServidor()

    @Test fun telaDeAtivacaoComAbaChaveEmFocoSerialEVersao() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The key field has focus at start, and the footer shows the version name, the version
        // code and the serial joined by a bullet.
        assertTrue(login.findViewById<EditText>(R.id.etCodigoChave).isFocused)
        val rodape = login.findViewById<TextView>(R.id.tvSerialLogin).text.toString()
        assertEquals("v1.0.0 (1) • Serial: ${IdentificadorHardwareHelper.obterNumeroSerial(login)}", rodape)
    }

    @Test fun sessaoAtivaSalvaVaiDiretoAoLauncher() {
        Apoio.entrarComLicenca()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A saved active licence skips activation: login opens the launcher and finishes.
        assertEquals(LauncherActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
    }

    @Test fun launcherSemSessaoVoltaAoLogin() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component?.className)
        assertTrue(launcher.isFinishing)
    }
}
