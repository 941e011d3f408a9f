/*
 * Immutable Wi-Fi entry where bssid and estaConectada default to empty and false.
 */
package com.draradex.mdm.dominio.modelo

data class RedeWifiItem(
    val ssid: String,
    val nivelSinal: Int,
    val ehProtegida: Boolean,
    val bssid: String = "",
    val estaConectada: Boolean = false
)
