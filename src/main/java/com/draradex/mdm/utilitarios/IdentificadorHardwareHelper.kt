/*
 * Gathers device identity into InformacoesHardware: serial, physical MAC, local IPv4, manufacturer
 * and model, and app version. The serial follows a chain of fallbacks, one of which derives from
 * the same MAC lookup, so a box without Build.SERIAL or Android ID is identified by its interface
 * address. The MAC and IP lookups swallow interface errors and return fixed strings instead.
 */
package com.draradex.mdm.utilitarios

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.draradex.mdm.dominio.modelo.InformacoesHardware
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object IdentificadorHardwareHelper {

    fun obterInformacoesCompletas(context: Context, versaoApp: String = ""): InformacoesHardware {
        val serial = obterNumeroSerial(context)
        val mac = obterEnderecoMacFisico()
        val ip = obterEnderecoIpLocal()
        // trim turns a blank manufacturer and model into an empty string, which the check below
        // replaces with the fixed model name.
        val modelo = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // A caller-supplied version wins; the empty default queries the package manager.
        val versaoReal = if (versaoApp.isNotBlank()) versaoApp else obterVersaoApp(context)

        return InformacoesHardware(
            numeroSerial = serial,
            enderecoMac = mac,
            enderecoIp = ip,
            modelo = if (modelo.isNotBlank()) modelo else "PROSB-3000",
            versaoApp = versaoReal
        )
    }

    fun obterVersaoApp(context: Context): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = pInfo.versionName ?: "1.0.0"
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
            "v$versionName ($versionCode)"
        } catch (e: Exception) {
            "v1.0.0"
        }
    }

    fun obterNumeroSerial(context: Context): String {
        // 1. Tentar Build.SERIAL
        if (Build.SERIAL != null && Build.SERIAL != Build.UNKNOWN && Build.SERIAL.isNotBlank()) {
            return Build.SERIAL
        }

        // 2. Tentar Android ID Settings.Secure
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
            return androidId.uppercase(Locale.ROOT)
        }

        // 3. Tentar derivar do endereço MAC físico
        val mac = obterEnderecoMacFisico()
        // The MAC helper's own failure value is rejected here, so a box with no readable eth0 or
        // wlan0 address falls through to Build.ID; a six-byte MAC yields "BOX_" plus 12 hex
        // digits.
        if (mac.isNotBlank() && mac != "02:00:00:00:00:00") {
            val suffix = mac.replace(":", "").uppercase(Locale.ROOT)
            return "BOX_$suffix"
        }

        // 4. Fallback baseado no Build.ID
        return "PROSB3000_${Build.ID.take(8)}"
    }

    fun obterEnderecoMacFisico(): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            // Prioridade física LAN/Ethernet cabeada
            for (rede in interfaces) {
                if (rede.name.equals("eth0", ignoreCase = true)) {
                    val macBytes = rede.hardwareAddress ?: continue
                    return formatarBytesMac(macBytes)
                }
            }
            // Fallback para interface sem fio
            for (rede in interfaces) {
                if (rede.name.equals("wlan0", ignoreCase = true)) {
                    val macBytes = rede.hardwareAddress ?: continue
                    return formatarBytesMac(macBytes)
                }
            }
        } catch (e: Exception) {
            // Ignorar falhas ao listar as interfaces de rede
        }
        return "02:00:00:00:00:00"
    }

    fun obterEnderecoIpLocal(): String {
        try {
            // Returns the first non-loopback IPv4 address in enumeration order, whatever the
            // interface type or state.
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (rede in interfaces) {
                val enderecos = Collections.list(rede.inetAddresses)
                for (endereco in enderecos) {
                    if (!endereco.isLoopbackAddress && endereco is Inet4Address) {
                        return endereco.hostAddress ?: continue
                    }
                }
            }
        } catch (e: Exception) {
            // Ignorar exceções de rede local
        }
        return "127.0.0.1"
    }

    private fun formatarBytesMac(bytes: ByteArray): String {
        val resultado = StringBuilder()
        for (i in bytes.indices) {
            // %02X prints each byte as two uppercase hex digits, with colons between bytes and
            // none after the last.
            resultado.append(String.format("%02X%s", bytes[i], if (i < bytes.size - 1) ":" else ""))
        }
        return resultado.toString()
    }
}
