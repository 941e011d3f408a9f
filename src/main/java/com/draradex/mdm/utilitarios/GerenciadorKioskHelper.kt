/*
 * Applies kiosk behaviour to the launcher: an immersive full-screen UI, lock task mode, and, when
 * the app is device owner, DevicePolicyManager policies with AdministradorDispositivoReceiver as
 * the admin component. blindarDedicatedDevice makes LauncherActivity the persistent HOME and sets
 * the lock-task allow-list from GerenciadorAppsHelper. It then adds user restrictions and calls
 * configurarHorarioBrasilia. The policy and lock-task methods return quietly when the service is
 * missing or the app is not owner, and they log or swallow exceptions rather than throwing.
 */
package com.draradex.mdm.utilitarios

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserManager
import android.util.Log
import android.view.View
import com.draradex.mdm.receivers.AdministradorDispositivoReceiver
import com.draradex.mdm.ui.LauncherActivity

object GerenciadorKioskHelper {
    private const val TAG = "GerenciadorKiosk"

    fun ativarModoImersivo(activity: Activity) {
        // IMMERSIVE_STICKY lets an edge swipe reveal the bars only briefly before they hide again,
        // and the LAYOUT flags let content draw where the bars would be.
        activity.window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
    }

    fun blindarDedicatedDevice(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        val adminComponent = ComponentName(context, AdministradorDispositivoReceiver::class.java)

        // Every policy below requires device owner, so a non-owner app only logs a warning and
        // changes nothing.
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.w(TAG, "App não é Device Owner. Blindagem completa indisponível.")
            return
        }

        try {
            // 1. Configurar o App como Launcher Padrão (HOME) permanente
            val intentFilter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            }
            val launcherActivity = ComponentName(context, LauncherActivity::class.java)
            // Makes LauncherActivity the lasting default handler for intents matching MAIN with
            // the HOME, DEFAULT and leanback-launcher categories, so the user is not offered
            // another home app.
            dpm.addPersistentPreferredActivity(adminComponent, intentFilter, launcherActivity)

            // 2. Configurar pacotes com permissão para rodar em LockTask (lista branca)
            val pacotesPermitidos = mutableListOf<String>()
            // The app's own package is added first so the launcher itself may run in lock task;
            // the rest, settings packages included, comes from
            // GerenciadorAppsHelper.obterTodosPacotesWhitelisted.
            pacotesPermitidos.add(context.packageName)
            pacotesPermitidos.addAll(GerenciadorAppsHelper.obterTodosPacotesWhitelisted(context))
            
            // setLockTaskPackages replaces the previous allow-list, so any package left out of
            // this array can no longer run in lock task.
            dpm.setLockTaskPackages(adminComponent, pacotesPermitidos.toTypedArray())

            // 3. Aplicar restrições ao usuário no sistema operacional
            // Bloquear reset de fábrica, controle de apps, modo seguro e desinstalação
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_FACTORY_RESET)
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_APPS_CONTROL)
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT)
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_UNINSTALL_APPS)
            
            // Bloquear acesso a configurações de contas
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_MODIFY_ACCOUNTS)

            // Desativar tela de bloqueio e barra de status
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Guarded by API 23 because both calls exist only from Marshmallow onward.
                dpm.setKeyguardDisabled(adminComponent, true)
                dpm.setStatusBarDisabled(adminComponent, true)
            }

            // 3.5 Ativar instalação de fontes desconhecidas nativamente via DPM
            try {
                // Kept in its own try so a failure here is only logged as a warning and the time
                // setup below still runs.
                dpm.setSecureSetting(adminComponent, android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, "1")
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    dpm.setPermissionGrantState(
                        adminComponent,
                        context.packageName,
                        android.Manifest.permission.REQUEST_INSTALL_PACKAGES,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                    )
                }
            } catch (e: Exception) {
                Log.w(TAG, "Aviso ao configurar permissão de fontes desconhecidas via DPM: ${e.message}")
            }

            // 4. Configurar Horário de Brasília e hora automática obrigatória (sem ajuste manual de data)
            configurarHorarioBrasilia(context)

            Log.i(TAG, "Blindagem de Dedicated Device aplicada: HOME travada e sistema blindado!")
        } catch (e: Exception) {
            // An exception in any earlier step skips all later ones, so the policies can end up
            // only partly applied.
            Log.e(TAG, "Erro ao aplicar blindagem de Dedicated Device: ${e.message}")
        }
    }

    fun solicitarPermissaoFontesDesconhecidasSeNecessario(activity: Activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val pm = activity.packageManager
            // Opens the per-app unknown-sources screen only while install permission is missing.
            // If that screen cannot be opened, the general screen is tried instead, and a failure
            // of both is ignored.
            if (!pm.canRequestPackageInstalls()) {
                try {
                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = android.net.Uri.parse("package:${activity.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    try {
                        val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(intent)
                    } catch (e2: Exception) {
                        // Ignora se o aparelho não tiver esta intenção
                    }
                }
            }
        }
    }

    fun configurarHorarioBrasilia(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        val adminComponent = ComponentName(context, AdministradorDispositivoReceiver::class.java)

        // Without device owner none of the calls below are allowed, so this returns without
        // logging.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return

        try {
            // Forçar o Time Zone para Brasília (America/Sao_Paulo)
            dpm.setTimeZone(adminComponent, "America/Sao_Paulo")

            // Exigir data/hora automática
            dpm.setAutoTimeRequired(adminComponent, true)

            // Bloquear o acesso do usuário às configurações manuais de Data & Hora
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_DATE_TIME)

            Log.i(TAG, "Horário Oficial de Brasília (America/Sao_Paulo) e NTP configurados com sucesso!")
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao configurar Horário de Brasília: ${e.message}")
        }
    }

    /**
     * Both branches make the same call, and any exception is swallowed so the activity keeps
     * running without lock task.
     */
    fun aplicarLockTaskSePermitido(activity: Activity) {
        val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        
        if (dpm.isDeviceOwnerApp(activity.packageName)) {
            try {
                activity.startLockTask()
            } catch (e: Exception) {
                // Ignore
            }
        } else {
            try {
                activity.startLockTask()
            } catch (e: Exception) {
                // Se o usuário negar o pin ou não for owner, ignora sem bloquear o app.
            }
        }
    }

    fun pararLockTask(activity: Activity) {
        try {
            // Exceptions are swallowed, so this can be called whether or not lock task is active.
            activity.stopLockTask()
        } catch (e: Exception) {
            // Ignore
        }
    }

    fun ehDeviceOwner(context: Context): Boolean {
        // Returns false when the policy service is unavailable, as well as when the app is not
        // device owner.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return false
        return dpm.isDeviceOwnerApp(context.packageName)
    }
}
