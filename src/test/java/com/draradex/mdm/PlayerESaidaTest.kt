/*
 * Covers two screens. The first is the demo player, whose keys change channel, toggle the info bar
 * and close it. The second is the mobile exit confirmation dialog. tecla calls onKeyDown directly
 * so its return value can be asserted.
 */
package com.draradex.mdm

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.draradex.mdm.ui.ConfirmacaoSaidaMobile
import com.draradex.mdm.ui.PlayerDemonstracaoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerESaidaTest {
    private fun PlayerDemonstracaoActivity.tecla(codigo: Int) = onKeyDown(codigo, KeyEvent(KeyEvent.ACTION_DOWN, codigo))
    private fun PlayerDemonstracaoActivity.canal() = findViewById<TextView>(R.id.tvNumeroCanal).text.toString()

    @Test fun playerTrocaDeCanalEmVoltaAlternaABarraEFechaNoVoltar() {
        // The EXTRA_NOME_APP value is shown in the player's header.
        val intent = Intent(Apoio.app, PlayerDemonstracaoActivity::class.java).putExtra("EXTRA_NOME_APP", "SLIM")
        val player = Robolectric.buildActivity(PlayerDemonstracaoActivity::class.java, intent).setup().get()
        assertEquals("SLIM • TRANSMISSÃO AO VIVO", player.findViewById<TextView>(R.id.tvNomeAppPlayer).text.toString())
        assertEquals("02", player.canal())
        assertEquals("Canal: Esportes TV Ao Vivo • Futebol: Campeonato Nacional • Ao Vivo",
            player.findViewById<TextView>(R.id.tvProgramaAtual).text.toString())
        // Starting on 02, three channel-ups end on 01 (02, 03, 04, 01), and one DPAD_DOWN from 01
        // gives 04. So there are four channels, wrapping in both directions, and DPAD_DOWN works
        // as channel down.
        repeat(3) { player.tecla(KeyEvent.KEYCODE_CHANNEL_UP) }
        assertEquals("01", player.canal())
        player.tecla(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("04", player.canal())

        val barra = player.findViewById<View>(R.id.overlayInfoCanal)
        // DPAD_CENTER is consumed and hides the channel bar. ENTER shows it again, so both keys
        // toggle it.
        assertTrue(player.tecla(KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(View.GONE, barra.visibility)
        player.tecla(KeyEvent.KEYCODE_ENTER)
        assertEquals(View.VISIBLE, barra.visibility)
        player.tecla(KeyEvent.KEYCODE_BACK)
        assertTrue(player.isFinishing)
    }

    /**
     * Focus starts on the negative button, and pressing it keeps the activity open. The positive
     * button finishes it.
     */
    @Test fun saidaComecaEmCancelarESairFechaOApp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ConfirmacaoSaidaMobile.mostrar(activity)
        // Idling the main looper runs the posted work that shows the dialog and sets its focus
        // before it is inspected.
        shadowOf(Looper.getMainLooper()).idle()
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).isFocused)
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        ConfirmacaoSaidaMobile.mostrar(activity)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
