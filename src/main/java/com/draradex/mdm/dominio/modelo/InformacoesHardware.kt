/*
 * Immutable snapshot of five required, non-null strings about the device.
 */
package com.draradex.mdm.dominio.modelo

data class InformacoesHardware(
    val numeroSerial: String,
    val enderecoMac: String,
    val enderecoIp: String,
    val modelo: String,
    val versaoApp: String
)
