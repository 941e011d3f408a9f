/*
 * Network helpers for the box: report connectivity and the current network name, scan nearby Wi-Fi
 * networks into a list, join a network through the legacy WifiConfiguration API, and open a system
 * network settings screen. escanearRedes uses obterNomeRedeAtual to flag the connected network,
 * and obterNomeRedeAtual falls back to estaConectadoInternet to tell a wired link from no link.
 * Scan results are merged per SSID and sorted before being returned.
 */
package com.draradex.mdm.utilitarios

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import com.draradex.mdm.dominio.modelo.RedeWifiItem

object GerenciadorWifiHelper {

    fun estaConectadoInternet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // API 23+ checks the active network's INTERNET capability; older versions use the
        // deprecated NetworkInfo.isConnected.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val rede = cm.activeNetwork ?: return false
            val cap = cm.getNetworkCapabilities(rede) ?: return false
            // This capability means the network claims internet access, not that it has been
            // validated as reachable.
            cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            val redeInfo = cm.activeNetworkInfo
            redeInfo != null && redeInfo.isConnected
        }
    }

    fun obterNomeRedeAtual(context: Context): String {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        
        if (wifiManager != null && wifiManager.isWifiEnabled) {
            val wifiInfo = wifiManager.connectionInfo
            // SSIDs are reported wrapped in double quotes, which are stripped so the name matches
            // the unquoted ScanResult.SSID values used in escanearRedes.
            if (wifiInfo != null && wifiInfo.ssid.isNotBlank() && wifiInfo.ssid != "<unknown ssid>") {
                return wifiInfo.ssid.replace("\"", "")
            }
        }
        // Any internet-capable active network without a Wi-Fi name gets the cable label, including
        // non-Ethernet links.
        return if (estaConectadoInternet(context)) "Ethernet / Cabo" else "Sem Conexão"
    }

    @SuppressLint("MissingPermission")
    fun escanearRedes(context: Context): List<RedeWifiItem> {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return emptyList()
        
        if (!wifiManager.isWifiEnabled) {
            // On newer Android versions this call may be ignored, so scanning can still proceed
            // with Wi-Fi off and return nothing.
            wifiManager.isWifiEnabled = true
        }
        
        @Suppress("DEPRECATION")
        wifiManager.startScan()
        
        val resultados: List<ScanResult>? = wifiManager.scanResults
        if (resultados == null) return emptyList()

        val redesMapeadas = mutableMapOf<String, RedeWifiItem>()
        // When not on Wi-Fi this is one of the fallback labels, so no scanned SSID is marked
        // connected unless it carries that same text.
        val redeAtual = obterNomeRedeAtual(context)

        for (scan in resultados) {
            val ssid = scan.SSID?.takeIf { it.isNotBlank() } ?: continue
            // Maps RSSI to 0..4: about -100 dBm or weaker gives 0, -55 dBm or stronger gives 4.
            val nivelSinal = WifiManager.calculateSignalLevel(scan.level, 5)
            
            val capabilities = scan.capabilities
            // Protection is inferred from the capabilities text. A network whose text mentions
            // none of WPA, WEP, PSK or SAE (WPA3, listed as RSN-SAE) is treated as open.
            val ehProtegida = capabilities.contains("WPA") || capabilities.contains("WEP") || capabilities.contains("PSK") || capabilities.contains("SAE")
            
            val item = RedeWifiItem(
                ssid = ssid,
                nivelSinal = nivelSinal,
                ehProtegida = ehProtegida,
                bssid = scan.BSSID ?: "",
                estaConectada = (ssid == redeAtual)
            )
            
            // Several access points can share one SSID; only the strongest is kept. Levels 2 then
            // 4 keep the level-4 entry and its BSSID; on a tie the first seen wins.
            val existente = redesMapeadas[ssid]
            if (existente == null || existente.nivelSinal < nivelSinal) {
                redesMapeadas[ssid] = item
            }
        }

        // The connected network comes first, then the rest by descending signal level.
        return redesMapeadas.values.sortedWith(
            compareByDescending<RedeWifiItem> { it.estaConectada }
                .thenByDescending { it.nivelSinal }
        )
    }

    @SuppressLint("MissingPermission")
    fun conectarRedeWifi(context: Context, ssid: String, senha: String): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return false

        @Suppress("DEPRECATION")
        return try {
            // Quoted SSID and key are the WifiConfiguration form for a text name and passphrase; a
            // blank password configures an open network with no key management.
            val config = WifiConfiguration().apply {
                SSID = "\"$ssid\""
                if (senha.isNotBlank()) {
                    preSharedKey = "\"$senha\""
                } else {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                }
            }
            
            // addNetwork returns -1 when the configuration is rejected; true below means the
            // connection was requested, not established.
            val netId = wifiManager.addNetwork(config)
            if (netId != -1) {
                wifiManager.disconnect()
                // Passing true disables the other configured networks so the box tries only this
                // one on reconnect.
                wifiManager.enableNetwork(netId, true)
                wifiManager.reconnect()
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    fun abrirConfiguracaoRedeInterna(context: Context) {
        // Telas de rede conhecidas, tentadas em ordem até uma ser resolvida
        val comandos = listOf(
            Intent().setClassName("com.android.tv.settings", "com.android.tv.settings.connectivity.NetworkActivity"),
            Intent().setClassName("com.android.tv.settings", "com.android.tv.settings.MainSettings"),
            Intent().setClassName("com.google.android.tv.settings", "com.google.android.tv.settings.MainSettings"),
            Intent(Settings.ACTION_WIFI_SETTINGS),
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
        )

        for (intentAlvo in comandos) {
            try {
                // The flag is needed because the context may not be an Activity.
                intentAlvo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (intentAlvo.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intentAlvo)
                    return
                }
            } catch (e: Exception) {
                // Falha interna silenciosa
            }
        }

        // Reached only when no candidate resolved or each start threw; it starts Wi-Fi settings
        // without resolving, then general settings, then shows a Toast.
        try {
            val intentFinal = Intent(Settings.ACTION_WIFI_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intentFinal)
        } catch (e: Exception) {
            try {
                context.startActivity(Intent(Settings.ACTION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (ex: Exception) {
                Toast.makeText(context, "Não foi possível abrir as configurações de rede da TV Box.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
