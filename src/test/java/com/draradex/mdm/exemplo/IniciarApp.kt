package com.draradex.mdm.exemplo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.draradex.mdm.Apoio
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Início do app no seu anfitrião (fora da suíte de testes): salva a URL do servidor dada em
 * -Dservidor=... como o diálogo de ajustes a salva, abre a activity MAIN/LAUNCHER do manifesto,
 * deixa o looper principal rodar alguns segundos e imprime o que a tela mostra.
 */
@RunWith(RobolectricTestRunner::class)
class IniciarApp {
    @Test fun iniciar() {
        Apoio.apontarServidor(System.getProperty("servidor") ?: "http://127.0.0.1:8080")
        val principal = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Apoio.app.packageName)
        val nome = Apoio.app.packageManager.resolveActivity(principal, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(nome) as Class<Activity>
        val tela = Robolectric.buildActivity(classe, principal).setup().get()
        Apoio.esperar(System.getProperty("segundos")?.toInt() ?: 4) { false }
        println("== ${tela.javaClass.simpleName}")
        imprimir(tela.window.decorView)
    }

    private fun imprimir(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("${view.javaClass.simpleName.removePrefix("AppCompat")}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) imprimir(view.getChildAt(i))
    }
}
