package com.draradex.mdm.utilitarios

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.draradex.mdm.receivers.AdministradorDispositivoReceiver

object AutoConfiguracaoSistemaHelper {
    private const val TAG = "AutoConfiguracao"

    /**
     * Como Device Owner, concede sem perguntar ao usuário as permissões de execução que o app usa
     * (localização, exigida para listar as redes Wi-Fi). Fora do modo Device Owner não faz nada.
     */
    fun autoAtivarPermissoesDeFabrica(activity: Activity) {
        if (!GerenciadorKioskHelper.ehDeviceOwner(activity)) return
        val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        val adminComponent = ComponentName(activity, AdministradorDispositivoReceiver::class.java)
        try {
            dpm.setPermissionGrantState(
                adminComponent,
                activity.packageName,
                Manifest.permission.ACCESS_FINE_LOCATION,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        } catch (e: Exception) {
            Log.w(TAG, "Não foi possível conceder as permissões de fábrica: ${e.message}")
        }
    }
}
