/*
 * Exercises managed-app distribution end to end through GerenciadorDistribuicaoApps.sincronizar,
 * the result receiver and the launcher. All of them talk to a ServidorLocal that serves the device
 * token, the offered app list and an APK read from test resources. Before each test, the app
 * points at the server, the FileProvider cache is cleared, a valid licence is saved, provisioning
 * returns "tk-novo" and the list offers the APK under its real package. Tests then read back the
 * results the app posted, the Authorization headers, the local state prefs and the started
 * activities. Sync runs under runBlocking, while work driven by the receiver is awaited by pumping
 * the main looper.
 */
package com.draradex.mdm

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import com.draradex.mdm.receivers.AdministradorDispositivoReceiver
import com.draradex.mdm.receivers.ResultadoAplicativoGerenciadoReceiver
import com.draradex.mdm.rede.ClienteAplicativosGerenciados
import com.draradex.mdm.ui.LauncherActivity
import com.draradex.mdm.utilitarios.GerenciadorDistribuicaoApps
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsGerenciadosTest {
    private val servidor = ServidorLocal()
    /**
     * The APK bytes are read from the test classpath for each test instance; the !! makes
     * construction fail at once if the resource is missing.
     */
    private val apk = javaClass.getResourceAsStream("/apks/unitv.apk")!!.readBytes()
    /**
     * The package the APK actually declares, as the wrong-package failure message confirms. Offers
     * must name this package for an install to be accepted.
     */
    private val pacote = "br.com.teste.unitv"

    @Before fun preparar() {
        Apoio.apontarServidor(servidor.url)
        Apoio.limparFileProvider()
        // Sync sends nothing without a licence that allows it, as the licence test below shows, so
        // one is saved first.
        Apoio.entrarComLicenca()
        servidor.rota("POST /auth/dispositivo/provisionar", 200, """{"tokenDispositivo":"tk-novo"}""")
        servidor.rota("GET /apks/unitv.apk") { _ -> ServidorLocal.Resposta(200, apk) }
        oferecer("/apks/unitv.apk", pacote)
    }

    @After fun fechar() = servidor.close()

    /**
     * Replaces the equipment-list route with two entries. The first, "unitv", points at the given
     * path and package at revision 2, with a PENDENTE distribution request; the second has only
     * placeholder fields. Only the results for "unitv" are checked.
     */
    private fun oferecer(caminho: String, pacoteDoApp: String) = servidor.rota("GET /aplicativos-gerenciados/equipamento", 200,
        """[{"id":"unitv","urlDownload":"${servidor.url}$caminho","packageName":"$pacoteDoApp","revisao":2,
            "distribuicao":{"revisaoSolicitada":2,"status":"PENDENTE"}},{"id":"outro","urlDownload":"x","packageName":"y"}]""")

    private fun sincronizar() = runBlocking { GerenciadorDistribuicaoApps.sincronizar(Apoio.app) }
    /**
     * Every POST of an install result for "unitv", in arrival order. The recorded text includes
     * the body, so tests can search it for status and message.
     */
    private fun resultados() = servidor.pedidos.filter { it.startsWith("POST /aplicativos-gerenciados/equipamento/unitv/resultado") }
    /**
     * Counts the list fetches, used to check how many times the app asked again after a 401.
     */
    private fun consultas() = servidor.pedidos.count { it == "GET /aplicativos-gerenciados/equipamento" }

    @Test fun launcherProvisionaBaixaEAbreOInstaladorVisivel() {
        // With no stored token, the launcher provisions first, then downloads the APK and hands it
        // to the system installer with ACTION_VIEW through the app's FileProvider URI. The new
        // token is stored and sent as Bearer, and the local state records the expected package
        // along with the waiting text.
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val instalador = Apoio.esperarTela { it.action == Intent.ACTION_VIEW }!!
        assertEquals("application/vnd.android.package-archive", instalador.type)
        assertEquals("com.draradex.mdm.fileprovider", instalador.data!!.authority)
        assertEquals("tk-novo", ClienteAplicativosGerenciados.obterToken(Apoio.app))
        assertTrue(servidor.autorizacoes.contains("Bearer tk-novo"))
        assertEquals("Aguardando instalação…", GerenciadorDistribuicaoApps.textoEstado(Apoio.app, "unitv"))
        assertEquals(pacote, Apoio.estadoGerenciado().getString("esperado_unitv", null))
    }

    @Test fun comoDeviceOwnerComitaUmaSessaoDoPackageInstaller() {
        // With a token already stored and the app set as Device Owner, sync installs through a
        // PackageInstaller session. The commit's result arrives as an ACAO_INSTALACAO broadcast,
        // and no installer screen is opened.
        Apoio.provisionar("tk-novo")
        shadowOf(Apoio.app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(Apoio.app, AdministradorDispositivoReceiver::class.java))
        sincronizar()
        assertTrue(Apoio.esperar { shadowOf(Apoio.app).broadcastIntents.any { it.action == ResultadoAplicativoGerenciadoReceiver.ACAO_INSTALACAO } })
        assertNull(shadowOf(Apoio.app).nextStartedActivity)
    }

    @Test fun token401ReprovisionaUmaVezSo() {
        Apoio.provisionar("tk-velho")
        val chamadas = AtomicInteger()
        // The first fetch answers 401 and later ones 200, so the app must provision again and
        // retry once. The headers seen are the old token followed by the new one.
        servidor.rota("GET /aplicativos-gerenciados/equipamento") { _ ->
            if (chamadas.incrementAndGet() == 1) ServidorLocal.json(401, "{}") else ServidorLocal.json(200, "[]")
        }
        sincronizar()
        assertEquals(listOf("Bearer tk-velho", "Bearer tk-novo"), servidor.autorizacoes.toList())
        assertEquals("tk-novo", ClienteAplicativosGerenciados.obterToken(Apoio.app))

        // When the list keeps answering 401, one sync makes exactly two fetches and one
        // provisioning, so reprovisioning does not loop. Clearing the log first makes the counts
        // cover this sync alone.
        servidor.rota("GET /aplicativos-gerenciados/equipamento", 401, "{}")
        servidor.pedidos.clear()
        sincronizar()
        assertEquals(2, consultas())
        assertEquals(1, servidor.pedidos.count { it.startsWith("POST /auth/dispositivo/provisionar") })
    }

    @Test fun redirecionamentoESeguido() {
        Apoio.provisionar("tk-novo")
        oferecer("/baixar", pacote)
        // A 302 with a relative Location must be followed to the APK route, after which the
        // installer screen opens.
        servidor.rota("GET /baixar") { _ -> ServidorLocal.Resposta(302, ByteArray(0), mapOf("Location" to "/apks/unitv.apk")) }
        sincronizar()
        assertNotNull(Apoio.esperarTela { it.action == Intent.ACTION_VIEW })
        assertTrue(servidor.pedidos.containsAll(listOf("GET /baixar", "GET /apks/unitv.apk")))
    }

    @Test fun pacoteErradoCorpoGrandeDemaisEFalhaDeDownloadTerminamEmFalhaInformada() {
        Apoio.provisionar("tk-novo")
        // Offering the APK under another package name ends in a FALHA result whose message names
        // both packages, and the card text changes to the failure text.
        oferecer("/apks/unitv.apk", "com.outro.pacote")
        sincronizar()
        assertTrue(resultados().last(), resultados().last().contains("\"status\":\"FALHA\"") &&
            resultados().last().contains("APK pertence a $pacote, não a com.outro.pacote"))
        assertEquals("Falha na instalação", GerenciadorDistribuicaoApps.textoEstado(Apoio.app, "unitv"))

        // Second failure: a response sized at 400 MiB through the server's tamanho option. The
        // third, an HTTP 500, follows; with the wrong package, this gives 3 failure posts, and
        // none of them opens the installer.
        servidor.rota("GET /apks/unitv.apk") { _ -> ServidorLocal.Resposta(200, apk, tamanho = 400L * 1024 * 1024) }
        oferecer("/apks/unitv.apk", pacote)
        sincronizar()
        assertTrue(resultados().last().contains("Falha ao baixar o APK"))

        servidor.rota("GET /apks/unitv.apk", 500, "{}")
        sincronizar()
        assertEquals(3, resultados().count { it.contains("Falha ao baixar o APK") || it.contains("APK pertence") })
        assertNull(shadowOf(Apoio.app).nextStartedActivity)
    }

    @Test fun semLicencaQuePermitaNadaESincronizado() {
        // A blocked licence, and then no saved session at all once its prefs file is cleared, must
        // both keep sync from sending any request, including provisioning.
        Apoio.entrarComLicenca(Apoio.sessao(status = "EXPIRADA_BLOQUEADA"))
        sincronizar()
        Apoio.app.getSharedPreferences("tvbox_mdm_sessao", 0).edit().clear().commit()
        sincronizar()
        assertTrue(servidor.pedidos.isEmpty())
    }

    /**
     * Sends an explicit broadcast to the result receiver, shaped like an install result, carrying
     * the app id, revision 2 and the install status. The lambda adds extra fields, such as a
     * status message or a confirmation intent.
     */
    private fun resultadoInstalacao(status: Int, extras: Intent.() -> Unit = {}) = Apoio.app.sendBroadcast(
        Intent(Apoio.app, ResultadoAplicativoGerenciadoReceiver::class.java).setAction(ResultadoAplicativoGerenciadoReceiver.ACAO_INSTALACAO)
            .putExtra("appId", "unitv").putExtra("revisao", 2).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))

    @Test fun receiverConcluiSucessoEInformaFalha() {
        Apoio.provisionar("tk-novo")
        // Seeds the local state of an install in progress: the expected package, pending revision
        // 2 and the installing flag.
        Apoio.estadoGerenciado().edit().putString("esperado_unitv", pacote).putInt("pendente_unitv", 2).putBoolean("instalando_unitv", true).commit()
        // A failure status must reach the server as FALHA, with the installer's message and the
        // pending revision.
        resultadoInstalacao(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Sem espaço") }
        assertTrue(Apoio.esperar { resultados().any { it.contains("\"status\":\"FALHA\"") && it.contains("Sem espaço") && it.contains("\"revisao\":2") } })

        // The package is installed first. The success result then produces an INSTALADO post,
        // records the package as active and shows the ready text.
        Apoio.instalarPacote(pacote)
        resultadoInstalacao(PackageInstaller.STATUS_SUCCESS)
        assertTrue(Apoio.esperar { resultados().any { it.contains("\"status\":\"INSTALADO\"") } })
        assertEquals(pacote, GerenciadorDistribuicaoApps.pacoteAtivo(Apoio.app, "unitv"))
        assertEquals("Pronto para abrir", GerenciadorDistribuicaoApps.textoEstado(Apoio.app, "unitv"))
    }

    @Test fun receiverSoAbreConfirmacaoDeAppDoSistema() {
        // Installs a package, with or without FLAG_SYSTEM, whose activity handles a custom action.
        // Returns an intent for that action carrying a read-URI grant, to serve as the
        // confirmation intent of a pending-user-action result.
        fun instalarConfirmador(nome: String, sistema: Boolean): Intent {
            shadowOf(Apoio.app.packageManager).installPackage(PackageInfo().apply {
                packageName = nome
                applicationInfo = ApplicationInfo().apply { packageName = nome; flags = if (sistema) ApplicationInfo.FLAG_SYSTEM else 0 }
            })
            val tela = ComponentName(nome, "$nome.Confirmar")
            shadowOf(Apoio.app.packageManager).addActivityIfNotPresent(tela)
            shadowOf(Apoio.app.packageManager).addIntentFilterForActivity(tela, IntentFilter("$nome.CONFIRMAR").apply { addCategory(Intent.CATEGORY_DEFAULT) })
            return Intent("$nome.CONFIRMAR").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        resultadoInstalacao(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, instalarConfirmador("com.terceiro", false)) }
        // Gives the receiver two seconds to act, then checks that a confirmation from a non-system
        // app was not launched.
        Apoio.esperar(2) { false }
        assertNull(shadowOf(Apoio.app).nextStartedActivity)

        resultadoInstalacao(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, instalarConfirmador("com.android.sistema", true)) }
        // A confirmation from a system app is launched to its component, with the read-URI grant
        // removed and FLAG_ACTIVITY_NEW_TASK added.
        val aberta = Apoio.esperarTela { true }!!
        assertEquals(ComponentName("com.android.sistema", "com.android.sistema.Confirmar"), aberta.component)
        assertEquals(0, aberta.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, aberta.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test fun pacoteAdicionadoConcluiInstalacaoPendente() {
        Apoio.provisionar("tk-novo")
        // Seeds a pending install as the state prefs hold it: version 0, previous version -1 and a
        // last attempt at the current time.
        Apoio.estadoGerenciado().edit().putString("esperado_unitv", pacote).putInt("pendente_unitv", 2)
            .putBoolean("instalando_unitv", true).putLong("versao_unitv", 0).putLong("antes_unitv", -1)
            .putLong("ultima_tentativa_unitv", System.currentTimeMillis()).commit()
        Apoio.instalarPacote(pacote)
        // O Robolectric não casa o <data android:scheme="package"> do filtro: entrega direta ao receiver.
        Apoio.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:$pacote")).setClass(Apoio.app, ResultadoAplicativoGerenciadoReceiver::class.java))
        // The package-added event alone must close the pending install, with an INSTALADO post and
        // the ready text.
        assertTrue(Apoio.esperar { resultados().any { it.contains("\"status\":\"INSTALADO\"") } })
        assertEquals("Pronto para abrir", GerenciadorDistribuicaoApps.textoEstado(Apoio.app, "unitv"))
    }
}
