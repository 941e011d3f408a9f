package com.draradex.mdm

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.draradex.mdm.dominio.modelo.SessaoUsuario
import com.draradex.mdm.utilitarios.ConfiguracaoServidorHelper
import com.draradex.mdm.utilitarios.GerenciadorSessaoHelper
import com.draradex.mdm.utilitarios.ReferenciaTempoServidor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Apoio comum dos testes: contexto, servidor local, sessão salva e espera pelo looper principal. */
object Apoio {
    const val DIA_MS = 24L * 60 * 60 * 1000

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Aponta o app para este computador; sem porta dada, uma porta fechada (servidor fora do ar). */
    fun apontarServidor(url: String = "http://127.0.0.1:1") =
        ConfiguracaoServidorHelper.salvarUrlServidor(app, url)

    fun sessao(status: String = "ATIVA", emTeste: Boolean = false, aviso: Boolean = false) = SessaoUsuario(
        clienteId = "cli-1", nomeCliente = "Maria", planoNome = "Plano Teste", valorMensal = 49.9,
        dataVencimento = "10/01/2027", statusAssinatura = status, emPeriodoTeste = emTeste,
        precisaAvisoExpiracao = aviso, diasRestantes = 5, pixQrCode = "", pixCopiaECola = "PIX-COPIA-COLA"
    )

    /** Começa atrás da licença, como o app salva uma sessão: sessão + referência de tempo do servidor. */
    fun entrarComLicenca(sessao: SessaoUsuario = sessao()) {
        val agora = System.currentTimeMillis()
        GerenciadorSessaoHelper.salvarSessao(app, sessao)
        ReferenciaTempoServidor.registrar(app, agora, agora + 30 * DIA_MS)
    }

    /** Instala um pacote com uma tela inicial (MAIN/LAUNCHER) no PackageManager do Robolectric. */
    fun instalarPacote(pacote: String) {
        val tela = ComponentName(pacote, "$pacote.Principal")
        shadowOf(app.packageManager).addActivityIfNotPresent(tela)
        shadowOf(app.packageManager).addIntentFilterForActivity(tela,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Estado local de um app gerenciado, como o GerenciadorDistribuicaoApps o guarda. */
    fun estadoGerenciado() = app.getSharedPreferences("apps_gerenciados_estado", 0)

    /** Token de dispositivo já provisionado, onde o ClienteAplicativosGerenciados o guarda. */
    fun provisionar(token: String = "tk-teste") = app.getSharedPreferences("apps_gerenciados_credencial", 0)
        .edit().putString("token_dispositivo", token).commit()

    /** O FileProvider guarda as pastas do app num cache estático; cada teste tem pastas novas. */
    fun limparFileProvider() = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

    /** Se os receivers registrados para a ação só aceitam difusões do próprio app (RECEIVER_NOT_EXPORTED). */
    fun receiverSoDoApp(acao: String) = shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(acao) }
        .let { it.isNotEmpty() && it.all { r -> r.flags and Context.RECEIVER_NOT_EXPORTED != 0 } }

    /** Descarta as telas que o app abriu até aqui. */
    fun descartarTelas() = generateSequence { shadowOf(app).nextStartedActivity }.count()

    /** Espera o app abrir uma tela que satisfaça a condição (as outras abertas antes são descartadas). */
    fun esperarTela(condicao: (Intent) -> Boolean): Intent? {
        var achada: Intent? = null
        esperar { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(condicao)?.also { achada = it } != null }
        return achada
    }

    fun esperarTela(classe: Class<*>) = esperarTela { it.component?.className == classe.name }

    /** Roda o looper principal até a condição valer (as corrotinas de IO correm em outras threads). */
    fun esperar(segundos: Int = 30, condicao: () -> Boolean): Boolean {
        val fim = System.currentTimeMillis() + segundos * 1000L
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicao()) return true
            Thread.sleep(20)
        }
        return false
    }
}
