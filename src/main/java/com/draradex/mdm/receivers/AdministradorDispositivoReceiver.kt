package com.draradex.mdm.receivers

import android.app.admin.DeviceAdminReceiver

/**
 * Componente de administrador do dispositivo (Device Owner) usado pelo GerenciadorKioskHelper
 * nas chamadas ao DevicePolicyManager.
 */
class AdministradorDispositivoReceiver : DeviceAdminReceiver()
