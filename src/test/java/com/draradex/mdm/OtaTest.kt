/*
 * Tests over-the-air updates. The server announces version 2 with a download link to a
 * 300,000-byte APK served from the same local server. Without device owner rights, the launcher
 * downloads the file and opens the system installer through an ACTION_VIEW FileProvider URI. As
 * device owner it commits a PackageInstaller session, and the result arrives as a broadcast to
 * AtualizacaoInstaladaReceiver. Other tests call baixarEInstalarAutomatico directly to check its
 * boolean result on failure, on a concurrent call and after cancellation. The last test drives the
 * receiver by hand.
 */
package com.draradex.mdm

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.ProgressBar
import com.draradex.mdm.receivers.AdministradorDispositivoReceiver
import com.draradex.mdm.receivers.AtualizacaoInstaladaReceiver
import com.draradex.mdm.servicos.MonitoramentoForegroundService
import com.draradex.mdm.ui.DialogAtualizacaoOta
import com.draradex.mdm.ui.LauncherActivity
import com.draradex.mdm.utilitarios.AtualizadorOtaHelper
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OtaTest {
    private val servidor = ServidorLocal()
    /**
     * Each byte is its index truncated to a byte, so a short, shifted or reordered copy fails
     * contentEquals.
     */
    private val apk = ByteArray(300_000) { it.toByte() }

    @Before fun preparar() {
        // Version 2 is announced, and its download URL points back at this same server.
        servidor.rota("GET /configuracoes/versao", 200, """{"versaoMaisRecente":2,"urlDownloadApk":"${servidor.url}/apks/nova.apk"}""")
        servidor.rota("GET /apks/nova.apk") { _ -> ServidorLocal.Resposta(200, apk) }
        Apoio.apontarServidor(servidor.url)
        Apoio.entrarComLicenca()
        Apoio.limparFileProvider()
    }

    @After fun fechar() = servidor.close()

    /**
     * as? returns null when the latest dialog is of another type or missing. Callers use !! so
     * that case fails the test.
     */
    private fun dialogoOta() = ShadowDialog.getLatestDialog() as? DialogAtualizacaoOta

    /**
     * The launcher checks the version, downloads the APK into cacheDir, and hands it to the system
     * installer with a read grant.
     */
    @Test fun launcherBaixaVersaoNovaEAbreOInstaladorDoSistema() {
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        var instalador: Intent? = null
        // Pops started activities until an ACTION_VIEW appears. Any activities started before it
        // are consumed and ignored.
        assertTrue(Apoio.esperar { shadowOf(Apoio.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.also { instalador = it } != null })
        assertEquals("application/vnd.android.package-archive", instalador!!.type)
        // The URI comes from the app's FileProvider. Together with FLAG_GRANT_READ_URI_PERMISSION,
        // this lets the installer read a file in the app's private cache.
        assertEquals("com.draradex.mdm.fileprovider", instalador!!.data!!.authority)
        assertTrue(instalador!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The dialog's bar ends at 100 after the whole file is read.
        assertEquals(100, dialogoOta()!!.findViewById<ProgressBar>(R.id.progressoDownloadOta).progress)
        assertTrue(apk.contentEquals(java.io.File(Apoio.app.cacheDir, "atualizacao_ota.apk").readBytes()))
    }

    /**
     * With the receiver set as device owner, the update goes through a PackageInstaller session
     * instead of the installer screen. The dialog closes and no ACTION_VIEW is started.
     */
    @Test fun comoDeviceOwnerComitaSessaoDoPackageInstaller() {
        val dpm = Apoio.app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(ComponentName(Apoio.app, AdministradorDispositivoReceiver::class.java))
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        // Ao comitar, o Robolectric conclui a sessão e entrega o resultado ao receiver da OTA.
        assertTrue(Apoio.esperar {
            dialogoOta()?.isShowing == false &&
                shadowOf(Apoio.app).broadcastIntents.any { it.action == AtualizacaoInstaladaReceiver.ACAO_RESULTADO_INSTALACAO }
        })
        // generateSequence keeps popping until nextStartedActivity returns null, so every started
        // activity is checked.
        assertFalse(generateSequence { shadowOf(Apoio.app).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW })
    }

    /**
     * Runs on Dispatchers.IO in its own scope, so the test thread stays free to poll. The 2 is the
     * target version code.
     */
    private fun atualizar(activity: android.app.Activity) =
        CoroutineScope(Dispatchers.IO).async { AtualizadorOtaHelper.baixarEInstalarAutomatico(activity, "${servidor.url}/apks/nova.apk", 2) }

    /**
     * A 500 on the APK makes the call return false and dismiss its progress dialog.
     */
    @Test fun downloadQueFalhaFechaODialogoEDevolveFalse() {
        servidor.rota("GET /apks/nova.apk", 500, "{}")
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val resultado = atualizar(activity)
        assertTrue(Apoio.esperar { resultado.isCompleted })
        assertFalse(resultado.getCompleted())
        assertFalse(dialogoOta()!!.isShowing)
    }

    /**
     * The first call is held inside its download by the latch. A second call made meanwhile
     * returns false at once, and the first still finishes with true after release.
     */
    @Test fun segundaChamadaDuranteUmaAtualizacaoDevolveFalse() {
        val liberar = CountDownLatch(1)
        servidor.rota("GET /apks/nova.apk") { _ -> liberar.await(); ServidorLocal.Resposta(200, apk) }
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val primeira = atualizar(activity)
        // Waiting for the recorded request makes sure the first call is already downloading before
        // the second starts.
        assertTrue(Apoio.esperar { servidor.pedidos.contains("GET /apks/nova.apk") })
        val segunda = atualizar(activity)
        assertTrue(Apoio.esperar { segunda.isCompleted })
        assertFalse(segunda.getCompleted())
        liberar.countDown()
        assertTrue(Apoio.esperar { primeira.isCompleted })
        assertTrue(primeira.getCompleted())
    }

    /**
     * Cancelling a call during its download must close the dialog and must not leave the update
     * marked as running, since the next call succeeds.
     */
    @Test fun atualizacaoCanceladaDuranteODownloadNaoTravaAsSeguintes() {
        val liberar = CountDownLatch(1)
        servidor.rota("GET /apks/nova.apk") { _ -> liberar.await(); ServidorLocal.Resposta(200, apk) }
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val cancelada = atualizar(activity)
        assertTrue(Apoio.esperar { servidor.pedidos.contains("GET /apks/nova.apk") })
        cancelada.cancel()
        // Opens the latch so the server handler stops blocking after the cancel.
        liberar.countDown()
        assertTrue(Apoio.esperar { cancelada.isCompleted })
        assertFalse(dialogoOta()!!.isShowing)
        val seguinte = atualizar(activity)
        assertTrue(Apoio.esperar { seguinte.isCompleted })
        assertTrue(seguinte.getCompleted())
    }

    /**
     * A PENDING_USER_ACTION result makes the receiver start the confirmation intent from
     * EXTRA_INTENT. After MY_PACKAGE_REPLACED, the monitoring service and the launcher are started
     * again.
     */
    @Test fun receiverAbreConfirmacaoPendenteEReabreTudoAposSubstituirOPacote() {
        val confirmar = Intent("android.content.pm.action.CONFIRM_INSTALL")
        Apoio.app.sendBroadcast(Intent(Apoio.app, AtualizacaoInstaladaReceiver::class.java)
            .setAction(AtualizacaoInstaladaReceiver.ACAO_RESULTADO_INSTALACAO)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmar))
        Apoio.esperar(1) { false }
        val aberta = shadowOf(Apoio.app).nextStartedActivity
        assertEquals(confirmar.action, aberta.action)
        // An activity started from a receiver's context, which is not an activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(aberta.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        Apoio.app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(Apoio.app.packageName))
        Apoio.esperar(1) { false }
        assertEquals(MonitoramentoForegroundService::class.java.name, shadowOf(Apoio.app).nextStartedService.component?.className)
        assertEquals(LauncherActivity::class.java.name, shadowOf(Apoio.app).nextStartedActivity.component?.className)
    }
}
