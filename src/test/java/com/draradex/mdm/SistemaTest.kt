/*
 * Robolectric tests of how the app ties into the system. Boot broadcasts must start the monitoring
 * foreground service and the launcher, while the power-off broadcast must start nothing. With the
 * app as device owner, building the launcher must apply lock-task packages, user restrictions,
 * time settings, a location grant, locked task mode and immersive UI. Without device owner, none
 * of that policy is applied, yet the blocking screen still asks for lock task. Every test first
 * points the app at the server and signs in with a licence through Apoio.
 */
package com.draradex.mdm

import android.Manifest
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.UserManager
import android.view.View
import com.draradex.mdm.receivers.AdministradorDispositivoReceiver
import com.draradex.mdm.receivers.InicializacaoBootReceiver
import com.draradex.mdm.servicos.MonitoramentoForegroundService
import com.draradex.mdm.ui.BloqueioOverlayActivity
import com.draradex.mdm.ui.LauncherActivity
import com.draradex.mdm.dominio.modelo.DadosCobrancaBloqueio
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

@RunWith(RobolectricTestRunner::class)
class SistemaTest {
    private val dpm get() = Apoio.app.getSystemService(DevicePolicyManager::class.java)
    private val admin get() = ComponentName(Apoio.app, AdministradorDispositivoReceiver::class.java)

    @Before fun preparar() {
        Apoio.apontarServidor()
        Apoio.entrarComLicenca()
    }

    @Test fun bootEQuickbootIniciamServicoELauncher() {
        // Both boot actions must give the same result. nextStartedService and nextStartedActivity
        // remove the intent they return, so each pass checks only what its own broadcast started.
        for (acao in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")) {
            Apoio.app.sendBroadcast(Intent(acao))
            // The condition never holds, so the call waits out the full period and lets the
            // receiver's work run before the checks.
            Apoio.esperar(1) { false }
            assertEquals(MonitoramentoForegroundService::class.java.name, shadowOf(Apoio.app).nextStartedService.component?.className)
            val launcher = shadowOf(Apoio.app).nextStartedActivity
            assertEquals(LauncherActivity::class.java.name, launcher.component?.className)
            assertTrue(launcher.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        // The explicit class makes the broadcast reach InicializacaoBootReceiver directly, so the
        // checks below show that this receiver ignores the power-off action.
        Apoio.app.sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWEROFF").setClass(Apoio.app, InicializacaoBootReceiver::class.java))
        Apoio.esperar(1) { false }
        // The earlier passes consumed every queued intent, so any intent found here came from the
        // power-off broadcast.
        assertNull(shadowOf(Apoio.app).nextStartedService)
        assertNull(shadowOf(Apoio.app).nextStartedActivity)
    }

    @Test fun comoDeviceOwnerOLauncherBlindaOAparelho() {
        // Device owner is set before the activity is built, so the launcher's setup already sees
        // it.
        shadowOf(dpm).setDeviceOwner(admin)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val pacotes = dpm.getLockTaskPackages(admin).toList()
        // The app's own package must head the lock-task list, with the TV app and settings allowed
        // after it.
        assertEquals(Apoio.app.packageName, pacotes.first())
        assertTrue(pacotes.containsAll(listOf("com.unitv.ott", "com.android.settings")))
        val usuario = Apoio.app.getSystemService(UserManager::class.java)
        assertTrue(usuario.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(usuario.hasUserRestriction(UserManager.DISALLOW_CONFIG_DATE_TIME))
        // The shadow reports the zone passed to setTimeZone.
        assertEquals("America/Sao_Paulo", shadowOf(dpm).timeZone)
        assertTrue(dpm.autoTimeRequired)
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, Apoio.app.packageName, Manifest.permission.ACCESS_FINE_LOCATION))
        // LOCKED means the launcher actually entered lock task, not just that it was permitted.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, Apoio.app.getSystemService(ActivityManager::class.java).lockTaskModeState)
        assertTrue(launcher.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
    }

    @Test fun semDeviceOwnerNadaEBlindadoMasAsTelasPedemLockTask() {
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        // No lock-task packages were set, so the app's package is not permitted.
        assertFalse(dpm.isLockTaskPermitted(Apoio.app.packageName))
        assertFalse(Apoio.app.getSystemService(UserManager::class.java).hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        // Null shows that no time zone was set at all.
        assertNull(shadowOf(dpm).timeZone)
        // Minimal billing data is supplied as the required extra; only the lock-task state is
        // checked.
        val bloqueio = Robolectric.buildActivity(BloqueioOverlayActivity::class.java, Intent(Apoio.app, BloqueioOverlayActivity::class.java)
            .putExtra(BloqueioOverlayActivity.EXTRA_DADOS_COBRANCA, DadosCobrancaBloqueio("", "", 1.0, "-"))).setup().get()
        assertTrue(shadowOf(bloqueio).isLockTask)
    }
}
