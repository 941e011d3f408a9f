/*
 * Plays a looping demo video full-screen in immersive kiosk mode, with a simulated channel banner
 * on top that the remote control can cycle through. onCreate binds the views and fills the
 * app-name line from the intent extra, or a fallback name if the extra is absent. It then shows
 * the banner for the starting channel through atualizarCanal(0) and starts playback, which
 * schedules the banner to fade out. onKeyDown works on the shared canalAtual index and the
 * overlay's visibility: up and down change channel and show the banner again, center or enter
 * toggle it, and back closes the activity.
 */
package com.draradex.mdm.ui

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.draradex.mdm.R
import com.draradex.mdm.utilitarios.GerenciadorKioskHelper

class PlayerDemonstracaoActivity : AppCompatActivity() {

    private var videoView: VideoView? = null
    private var overlayInfo: LinearLayout? = null
    private var tvNomeApp: TextView? = null
    private var tvPrograma: TextView? = null
    private var tvNumeroCanal: TextView? = null

    /**
     * Starts at 1, and atualizarCanal(0) leaves the index unchanged, so the first banner shows the
     * second list entry, numbered "02".
     */
    private var canalAtual = 1
    /**
     * Each pair is a channel name and a programme line, and the list size sets the range the
     * channel index wraps within.
     */
    private val canais = listOf(
        Pair("Cinema Premiere HD", "Filme: Blockbuster Exclusivo • Dublado • 1080p"),
        Pair("Esportes TV Ao Vivo", "Futebol: Campeonato Nacional • Ao Vivo"),
        Pair("Notícias 24 Horas", "Jornalismo em Tempo Real • Cobertura Completa"),
        Pair("Infantil & Desenhos", "Animação: Especial de Férias • HD")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_demonstracao)

        GerenciadorKioskHelper.ativarModoImersivo(this)

        videoView = findViewById(R.id.videoViewDemonstracao)
        overlayInfo = findViewById(R.id.overlayInfoCanal)
        tvNomeApp = findViewById(R.id.tvNomeAppPlayer)
        tvPrograma = findViewById(R.id.tvProgramaAtual)
        tvNumeroCanal = findViewById(R.id.tvNumeroCanal)

        val nomeApp = intent.getStringExtra("EXTRA_NOME_APP") ?: "UNITV"
        tvNomeApp?.text = "$nomeApp • TRANSMISSÃO AO VIVO"

        atualizarCanal(0)
        iniciarReproducaoDemonstracao()
    }

    override fun onResume() {
        super.onResume()
        // Applied again on resume so that coming back from another screen restores immersive mode.
        GerenciadorKioskHelper.ativarModoImersivo(this)
    }

    private fun iniciarReproducaoDemonstracao() {
        try {
            // Vídeo de demonstração reproduzido em loop
            val urlDemo = Uri.parse("https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4")
            videoView?.setVideoURI(urlDemo)
            // Looping is set on the MediaPlayer only once it is prepared, and start is deferred
            // until then, because playback cannot begin before the video is ready.
            videoView?.setOnPreparedListener { mp ->
                mp.isLooping = true
                videoView?.start()
            }
        } catch (e: Exception) {
            // Falha ignorada silenciosamente
        }

        // Ocultar o overlay de informações do canal após 5 segundos
        Handler(Looper.getMainLooper()).postDelayed({
            // This fade runs once per call to iniciarReproducaoDemonstracao; later channel changes
            // or key presses make the banner visible again without scheduling another fade.
            overlayInfo?.animate()?.alpha(0f)?.setDuration(800)?.withEndAction {
                overlayInfo?.visibility = View.GONE
            }
        }, 5000)
    }

    private fun atualizarCanal(delta: Int) {
        // Adding canais.size before the modulo keeps the result non-negative for delta -1: from 0
        // it gives (0 - 1 + 4) % 4 = 3, the last channel, and from 3 with +1 it gives (3 + 1 + 4)
        // % 4 = 0.
        canalAtual = (canalAtual + delta + canais.size) % canais.size
        val infoCanal = canais[canalAtual]
        
        // The shown number is 1-based and zero-padded, so index 3 displays "04".
        tvNumeroCanal?.text = "%02d".format(canalAtual + 1)
        tvPrograma?.text = "Canal: ${infoCanal.first} • ${infoCanal.second}"
        
        overlayInfo?.visibility = View.VISIBLE
        // Alpha is reset because a finished fade leaves it at 0, and making the view visible alone
        // would still show nothing.
        overlayInfo?.alpha = 1.0f
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Alterna a exibição da barra de informações
                if (overlayInfo?.visibility == View.VISIBLE) {
                    overlayInfo?.visibility = View.GONE
                } else {
                    overlayInfo?.visibility = View.VISIBLE
                    overlayInfo?.alpha = 1.0f
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                atualizarCanal(1)
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                atualizarCanal(-1)
                true
            }
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                // Back and Escape close only this activity; every other key goes to the default
                // handling.
                finish()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
