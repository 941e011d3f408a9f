/*
 * Supplies the fixed catalogue of home-screen app tiles and resolves each tile to an installed
 * package to get its icon, to launch it, and to build the kiosk package allow-list. Resolution
 * first tries the package that GerenciadorDistribuicaoApps reports, but only for tiles whose id is
 * in its IDS. It then tries the tile's own candidate packages in order and stops at the first one
 * that is installed or launchable. Icons fall back to a bundled drawable, and failed launches are
 * reported to the user with a Toast.
 */
package com.draradex.mdm.utilitarios

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.draradex.mdm.R
import com.draradex.mdm.dominio.modelo.AplicativoItem

object GerenciadorAppsHelper {

    /**
     * Builds a new list on every call, and each tile's pacotesCandidatos is in priority order,
     * since the first installed match wins. The two "apk" tiles have no static candidates, so they
     * reach a real package only if GerenciadorDistribuicaoApps supplies one for their id;
     * otherwise they show ic_launcher.
     */
    fun obterListaAplicativosPadrao(): List<AplicativoItem> {
        return listOf(
            AplicativoItem(
                id = "unitv",
                nome = "UNITV",
                subtitulo = "Canais & Filmes",
                pacotesCandidatos = listOf(
                    "com.global.unitviptv",
                    "com.uni.tv.apk",
                    "com.allwinnertech.unitv",
                    "com.unitv.ott",
                    "com.unitv.box",
                    "com.unitv.pro",
                    "com.unitv.player",
                    "com.unitv.android",
                    "com.unitv4k.ott"
                ),
                iconeRes = R.drawable.ic_app_unitv_real,
                corFundo = 0xFF0B132B.toInt(),
                corIcone = 0xFF00F0FF.toInt()
            ),
            AplicativoItem(
                id = "slim",
                nome = "SLIM",
                subtitulo = "TV e Filmes",
                pacotesCandidatos = listOf(
                    "iptvsmart.iboxt"
                ),
                iconeRes = R.drawable.ic_app_slim,
                corFundo = 0xFF143A37.toInt(),
                corIcone = 0xFF42E0C4.toInt()
            ),
            AplicativoItem(
                id = "apk1",
                nome = "APK",
                subtitulo = "Não configurado",
                pacotesCandidatos = emptyList(),
                iconeRes = R.drawable.ic_launcher,
                corFundo = 0xFF0B132B.toInt(),
                corIcone = 0xFF00F0FF.toInt()
            ),
            AplicativoItem(
                id = "apk2",
                nome = "APK",
                subtitulo = "Não configurado",
                pacotesCandidatos = emptyList(),
                iconeRes = R.drawable.ic_launcher,
                corFundo = 0xFF0B132B.toInt(),
                corIcone = 0xFF00F0FF.toInt()
            ),
            AplicativoItem(
                id = "iptv",
                nome = "IPTV",
                subtitulo = "TV Ao Vivo",
                pacotesCandidatos = listOf(
                    "com.nathNetwork.xciptv",
                    "com.nst.iptvsmarterstvbox",
                    "ar.tvplayer.tv",
                    "com.tivimate.tivimate",
                    "com.mb.tv.iptv",
                    "com.globallivetv.box",
                    "com.m2.iptv"
                ),
                iconeRes = R.drawable.ic_app_iptv,
                corFundo = 0xFF1E1B4B.toInt(),
                corIcone = 0xFF8B5CF6.toInt()
            ),
            AplicativoItem(
                id = "youtube",
                nome = "YouTube",
                subtitulo = "Vídeos Online",
                pacotesCandidatos = listOf(
                    "com.google.android.youtube.tv",
                    "com.google.android.youtube",
                    "com.liskovsoft.smarttubetv.beta",
                    "com.liskovsoft.videomanager",
                    "com.google.android.youtube.googletv",
                    "com.liskovsoft.smarttubetv"
                ),
                iconeRes = R.drawable.ic_app_youtube,
                corFundo = 0xFFDC2626.toInt(),
                corIcone = 0xFF7F1D1D.toInt()
            ),
            AplicativoItem(
                id = "netflix",
                nome = "Netflix",
                subtitulo = "Filmes & Séries",
                pacotesCandidatos = listOf(
                    "com.netflix.ninja",
                    "com.netflix.mediaclient",
                    "com.netflix.mediaclient.tv"
                ),
                iconeRes = R.drawable.ic_app_netflix,
                corFundo = 0xFFE50914.toInt(),
                corIcone = 0xFF83050C.toInt()
            ),
            AplicativoItem(
                id = "globoplay",
                nome = "Globoplay",
                subtitulo = "Novelas & Séries",
                pacotesCandidatos = listOf(
                    "com.globo.globotv",
                    "com.globo.globoplay",
                    "com.globo.globoplay.tv",
                    "com.globo.gplay"
                ),
                iconeRes = R.drawable.ic_app_globoplay,
                corFundo = 0xFFFB7185.toInt(),
                corIcone = 0xFFE11D48.toInt()
            ),
            AplicativoItem(
                id = "spotify",
                nome = "Spotify",
                subtitulo = "Músicas & Podcasts",
                pacotesCandidatos = listOf(
                    "com.spotify.tv.android",
                    "com.spotify.music",
                    "com.spotify.tv"
                ),
                iconeRes = R.drawable.ic_app_spotify,
                corFundo = 0xFF10B981.toInt(),
                corIcone = 0xFF064E3B.toInt()
            ),
            AplicativoItem(
                id = "plutotv",
                nome = "Pluto TV",
                subtitulo = "Streaming Grátis",
                pacotesCandidatos = listOf(
                    "tv.pluto.android",
                    "tv.pluto.android.latam"
                ),
                iconeRes = R.drawable.ic_app_plutotv,
                corFundo = 0xFFF59E0B.toInt(),
                corIcone = 0xFF78350F.toInt()
            )
        )
    }

    fun obterIconeApp(context: Context, item: AplicativoItem): Drawable? {
        val pm = context.packageManager

        // Only ids registered in GerenciadorDistribuicaoApps.IDS are asked for an active package,
        // and a null answer becomes an empty list rather than a null candidate.
        val candidatosDinamicos = if (GerenciadorDistribuicaoApps.IDS.contains(item.id)) {
            val pacote = GerenciadorDistribuicaoApps.pacoteAtivo(context, item.id)
            listOfNotNull(pacote)
        } else {
            emptyList()
        }

        // The dynamic package goes first, so it outranks the static candidates; a package present
        // in both lists is simply tried twice.
        val todosCandidatos = candidatosDinamicos + item.pacotesCandidatos

        for (pacote in todosCandidatos) {
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, which is what moves the loop on to the next candidate.
                val info = pm.getApplicationInfo(pacote, 0)
                return pm.getApplicationIcon(info)
            } catch (e: PackageManager.NameNotFoundException) {
                // Continua tentando os próximos pacotes candidatos
            }
        }

        // Reached only when no candidate is installed, which includes tiles with no candidates at
        // all.
        return ContextCompat.getDrawable(context, item.iconeRes)
    }

    /**
     * Returns true only after an activity was started, and every false path first shows a Toast
     * explaining why.
     */
    fun abrirAplicativo(context: Context, item: AplicativoItem): Boolean {
        val pm = context.packageManager

        val candidatosDinamicos = if (GerenciadorDistribuicaoApps.IDS.contains(item.id)) {
            val pacote = GerenciadorDistribuicaoApps.pacoteAtivo(context, item.id)
            listOfNotNull(pacote)
        } else {
            emptyList()
        }

        val todosCandidatos = candidatosDinamicos + item.pacotesCandidatos

        for (pacote in todosCandidatos) {
            try {
                // The TV (leanback) launch intent is preferred, with the regular launcher intent
                // as the fallback. A package with neither, or one that is not installed, yields
                // null and the loop moves on.
                val intent = pm.getLeanbackLaunchIntentForPackage(pacote)
                    ?: pm.getLaunchIntentForPackage(pacote)

                if (intent != null) {
                    // NEW_TASK is needed because the given context may not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return true
                }
            } catch (erro: RuntimeException) {
                // Any RuntimeException while resolving or starting ends the search at this
                // candidate, and the remaining candidates are not tried.
                Log.e("LauncherApps", "Não foi possível abrir $pacote", erro)
                Toast.makeText(
                    context,
                    "Não foi possível abrir ${item.nome}. Verifique se está habilitado nas configurações do Android.",
                    Toast.LENGTH_LONG
                ).show()
                return false
            }
        }

        // Managed tiles show the state text from GerenciadorDistribuicaoApps instead of the
        // generic not-installed message.
        if (GerenciadorDistribuicaoApps.IDS.contains(item.id)) {
            val estadoStr = GerenciadorDistribuicaoApps.textoEstado(context, item.id)
            Toast.makeText(context, "${item.nome}: $estadoStr", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(
                context,
                "${item.nome} não está instalado ou não possui uma tela inicial disponível.",
                Toast.LENGTH_LONG
            ).show()
        }
        return false
    }

    /**
     * Collects, in this order, every static candidate of every default tile, each managed id's
     * active package, and a fixed set of settings packages. Nothing here removes duplicates, so a
     * managed active package that also appears among the static candidates is listed twice.
     */
    fun obterTodosPacotesWhitelisted(context: Context): List<String> {
        val todos = mutableListOf<String>()
        
        // 1. Pacotes estáticos da Home
        obterListaAplicativosPadrao().forEach { app ->
            todos.addAll(app.pacotesCandidatos)
        }
        
        // 2. Pacotes ativos dos apps gerenciados
        GerenciadorDistribuicaoApps.IDS.forEach { id ->
            val pacote = GerenciadorDistribuicaoApps.pacoteAtivo(context, id)
            if (pacote != null) {
                todos.add(pacote)
            }
        }
        
        // 3. Mantém o acesso às configurações do Android/TV
        todos.addAll(
            listOf(
                "com.android.settings",
                "com.android.tv.settings",
                "com.google.android.tv.settings",
                "com.droidlogic.tv.settings",
                "com.amlogic.settings",
                "com.rockchip.settings"
            )
        )
        
        return todos
    }
}
